package app.backup

/**
 * Host types offered when an account is added.
 */
object DebugFlags {
    /** Exchange Web Services beside IMAP. */
    const val exchangeEnabled = true
}
