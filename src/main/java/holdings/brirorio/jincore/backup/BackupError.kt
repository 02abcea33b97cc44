package holdings.brirorio.jincore.backup

/**
 * What a backup operation refuses, as user-facing sentences. [UnlockReset] is not one of these:
 * it is an ordinary unlock outcome, not a fault.
 */
sealed class BackupError(message: String) : Exception(message) {
    /** The device cannot afford the key-stretching memory. */
    class TooHeavy : BackupError("This device does not have enough memory to open the backup.")
    /** Wrong backup words or pass-phrase. */
    class WrongSecret(message: String = "Wrong backup words or pass-phrase.") : BackupError(message)
    /** The backup or a share is corrupt or forged. */
    class Tampered(message: String) : BackupError(message)
    /** Made by a newer version of the backup format. */
    class BadVersion : BackupError("This backup was made by a newer version of the app.")
    /** Parameters or inputs below the allowed strength or count. */
    class WeakParams(message: String) : BackupError(message)
    /** A backup text or share checksum failed. */
    class BadChecksum(message: String = "Backup text checksum failed.") : BackupError(message)
}
