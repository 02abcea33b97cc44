package holdings.brirorio.jincore

import java.io.IOException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom

/**
 * The in-process join sequence: load-or-create identity, seal it, present a
 * pairing code, send the signed enrollment. It sits behind an injectable API
 * whose every step reports a real outcome.
 *
 *  - a create that cannot be verified reports *why* ([ensureIdentity]);
 *  - a damaged saved key can be replaced deliberately ([remakeIdentity]).
 */
object HiveJoinFlow {

    /** The stable identity state of a phone — what survives a relaunch. */
    sealed class IdentityProbe {
        data class Ready(val identity: HiveStoreIdentity) : IdentityProbe()
        object Absent : IdentityProbe()
        data class Damaged(val step: String, val errorName: String) : IdentityProbe()
    }

    /** Observe without changing anything. */
    fun probe(store: SeedStore): IdentityProbe = when (val load = store.loadDiagnosed()) {
        is SeedLoad.Present -> try {
            // A seed that loads but cannot become an identity is reported as Damaged, so
            // ensureIdentity will not create a key over it.
            IdentityProbe.Ready(HiveStoreIdentity.fromSeed(load.seed))
        } catch (e: Exception) {
            // Only the exception's simple class name is kept, not its message.
            IdentityProbe.Damaged("reading the saved key", e.javaClass.simpleName)
        }
        SeedLoad.Absent -> IdentityProbe.Absent
        is SeedLoad.Damaged -> IdentityProbe.Damaged(load.step, load.errorName)
    }

    /**
     * First-run identity creation, with no silent failure and no overwrite.
     * A key is created only when none exists; a damaged key is *reported*,
     * never replaced.
     */
    fun ensureIdentity(store: SeedStore, random: SecureRandom = SecureRandom()): EnsureOutcome = when (val p = probe(store)) {
        is IdentityProbe.Ready -> EnsureOutcome.Ready(p.identity, created = false)
        is IdentityProbe.Damaged -> EnsureOutcome.Failed(p.step, p.errorName)
        // Absent is the only path that creates a key, so an existing or damaged seed is never
        // overwritten here.
        IdentityProbe.Absent -> createAndVerify(store, random)
    }

    /**
     * The deliberate replacement of a damaged key: the broken key is cleared
     * before a fresh one is created and verified.
     */
    fun remakeIdentity(store: SeedStore, random: SecureRandom = SecureRandom()): EnsureOutcome {
        try {
            // If clearing throws, no new seed is generated or saved.
            store.clear()
        } catch (e: Exception) {
            return EnsureOutcome.Failed("clearing the damaged key", e.javaClass.simpleName)
        }
        return createAndVerify(store, random)
    }

    private fun createAndVerify(store: SeedStore, random: SecureRandom): EnsureOutcome {
        // 32 bytes from the SecureRandom, made fresh on every create or remake.
        val seed = ByteArray(32).also { random.nextBytes(it) }
        try {
            store.saveSeed(seed)
        } catch (e: Exception) {
            return EnsureOutcome.Failed("sealing the new key", e.javaClass.simpleName)
        }
        // Verify by reading straight back — never trust the write call alone.
        return when (val load = store.loadDiagnosed()) {
            is SeedLoad.Present ->
                if (load.seed.contentEquals(seed)) {
                    try {
                        // fromSeed can still throw after the read-back matches; that is reported
                        // as a failure, not as success.
                        EnsureOutcome.Ready(HiveStoreIdentity.fromSeed(seed), created = true)
                    } catch (e: Exception) {
                        EnsureOutcome.Failed("reading the saved key", e.javaClass.simpleName)
                    }
                } else {
                    // These failures carry fixed names in errorName where the other steps carry
                    // exception class names.
                    EnsureOutcome.Failed("checking the saved key", "SavedKeyMismatch")
                }
            SeedLoad.Absent -> EnsureOutcome.Failed("checking the saved key", "SavedKeyMissing")
            is SeedLoad.Damaged -> EnsureOutcome.Failed(load.step, load.errorName)
        }
    }

    sealed class EnsureOutcome {
        data class Ready(val identity: HiveStoreIdentity, val created: Boolean) : EnsureOutcome()
        data class Failed(val step: String, val errorName: String) : EnsureOutcome()
    }

    /**
     * Produce this phone's pairing code for showing.  A fresh code is minted
     * only when none is currently on display (CODE_SHOWN), so the code the
     * operator was just given stays valid.  "Show a new code" is an explicit,
     * separate act (see [freshCode]).
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun beginJoin(
        identity: HiveStoreIdentity,
        joinStore: HiveJoinStateStore,
        nowMs: Long = System.currentTimeMillis(),
    ): String {
        val existing = joinStore.read()
        // Both checks are needed: CODE_SHOWN with a null code falls through and mints a new one.
        if (existing.state == HiveJoinState.CODE_SHOWN && existing.pairingCode != null) {
            return existing.pairingCode
        }
        return freshCode(identity, joinStore, nowMs)
    }

    /** Mint and present a brand-new pairing code (operator asked, or first join). */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun freshCode(
        identity: HiveStoreIdentity,
        joinStore: HiveJoinStateStore,
        nowMs: Long = System.currentTimeMillis(),
    ): String {
        val code = HiveStoreIdentity.newPairingCode()
        // This replaces any code already shown, so beginJoin will return the new code from then
        // on.
        joinStore.markCodeShown(code, HiveStoreIdentity.pairingCodeHash(code), nowMs)
        return code
    }

    /**
     * POST this phone's device-signed enrollment to the court.  Outcomes name
     * *meaning*: sent (possibly already approved) or failed with the court's code.
     */
    sealed class SendOutcome {
        /** Delivered.  [alreadyApproved] mirrors the court's signal — the
         *  operator is told to sync. */
        data class Sent(val alreadyApproved: Boolean) : SendOutcome()
        data class Failed(val code: String, val message: String, val isNetwork: Boolean) : SendOutcome()
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun sendJoin(
        identity: HiveStoreIdentity,
        joinStore: HiveJoinStateStore,
        transport: HiveTransport,
        courtBaseUrl: String,
        deviceName: String,
        nowMs: Long = System.currentTimeMillis(),
        random: SecureRandom = SecureRandom(),
    ): SendOutcome {
        val state = joinStore.read()
        // Only a code recorded under CODE_SHOWN is sent; any other state or a null code returns
        // NO_CODE before anything is marked or posted.
        val code = state.pairingCode.takeIf { state.state == HiveJoinState.CODE_SHOWN }
            ?: return SendOutcome.Failed("NO_CODE", "There is no pairing code to send yet.", false)
        // This is written before the enrollment is built or posted, so an exception thrown by
        // either leaves no later send state behind.
        joinStore.markSendState("SENDING", "Telling the court now…")
        val body = identity.buildEnrollment(
            deviceName = deviceName,
            nowMs = nowMs, random = random, pairingCode = code,
        )
        return when (val r = identity.postEnrollment(transport, courtBaseUrl, body)) {
            is HiveResult.Ok -> {
                // Only a Boolean true counts; a missing key, null or the string "true" all read as
                // not yet approved.
                val already = r.value["alreadyApproved"] == true
                joinStore.markSendState(
                    "SENT",
                    if (already) "The court says this phone is already approved. Press Sync now on the storage page — the first copy that works marks it joined."
                    else "Join request sent. Read the code above to Muse to approve this phone — nothing moves until that approval lands.",
                )
                SendOutcome.Sent(alreadyApproved = already)
            }
            is HiveResult.Err -> {
                joinStore.markSendState(
                    "FAILED",
                    "The join request did not go through (${r.code}). ${r.message} The code above is still the right code — tap “Tell the court again” to resend it.",
                )
                SendOutcome.Failed(r.code, r.message, r.isNetwork)
            }
        }
    }
}
