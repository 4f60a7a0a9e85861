package app.backup

/**
 * Optional rows of the settings screen.
 */
object FeatureFlags {
    const val popupOption = true
    const val missedMessagesOption = true
}
