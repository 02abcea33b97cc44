/*
 * Pins the "jin" look for a fixed set of screens. covers() is true only for a non-null name that
 * exactly equals an entry in SCREENS, so other spellings are not covered. resolved() pairs
 * Themes.JIN and Scenes.JIN with CHOICE.
 */
package holdings.brirorio.jincore

object CapsaFixedLook {
    val SCREENS = setOf(
        "holdings.brirorio.capsa.auth.AuthScreens",
        "holdings.brirorio.capsa.restore.RestoreActivity",
        "holdings.brirorio.capsa.backup.CapsaBackupActivity",
        "holdings.brirorio.capsa.SendActivity",
        "holdings.brirorio.capsa.CapsaActivity",
        "holdings.brirorio.capsa.HistoryActivity",
        "holdings.brirorio.capsa.FacesActivity",
        "holdings.brirorio.capsa.paymail.PaymailClaimActivity",
        "holdings.brirorio.capsa.paymail.PaymailIssuanceActivity",
        "holdings.brirorio.capsa.paymail.PaymailDirectoryActivity",
    )

    val CHOICE = ThemeChoice("jin")

    fun covers(className: String?): Boolean = className != null && className in SCREENS

    fun resolved(): ResolvedTheme =
        ResolvedTheme(Themes.JIN, Scenes.JIN, CHOICE)
}
