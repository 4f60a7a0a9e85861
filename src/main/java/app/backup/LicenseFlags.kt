package app.backup

/**
 * Optional data of a backup transfer.
 */
object LicenseFlags {
    /** Whitelist rows can be exported and imported. */
    const val whitelistEnabled = true
}
