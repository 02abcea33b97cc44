package holdings.brirorio.jincore.backup

/**
 * An ordinary, recoverable unlock outcome, not a fault: fingerprint unlock was reset, so the
 * backup words have to be typed instead.
 */
class UnlockReset : Exception("Fingerprint unlock was reset. Type your backup words.")
