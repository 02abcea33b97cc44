package holdings.brirorio.jincore

/**
 * The owner is "the phone is unlocked". The launching context wires [deviceUnlocked].
 */
class OwnerSession(private val deviceUnlocked: () -> Boolean = { true }) {

    /** True when the device/session itself is unlocked. */
    fun isOwner(): Boolean = deviceUnlocked()
}
