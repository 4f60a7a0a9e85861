package app.backup

/**
 * The in-app reply and forward composer of the mail viewer.
 */
object ServiceFlags {
    const val isComposerEnabled = true
}
