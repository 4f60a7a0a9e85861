package app.backup

/**
 * Actions that open a tab of MainActivity: the widget sends them, MainActivity reads them under
 * its own names.
 */
object ChannelConfig {
    const val historyTabAction = "com.pelvofen.mailapplib.action.SHOW_HISTORY"
    const val profileTabAction = "com.pelvofen.mailapplib.action.SHOW_PROFILE"

    /** The history (recent) tab. */
    const val hermesKeyA = historyTabAction

    /** The profile (alert) tab. */
    const val hermesKeyB = profileTabAction
}
