package app.backup

/**
 * Sections of the vibration chooser.
 */
object NotifyFlags {
    /** The user's own recorded vibrations. */
    const val showUserVibrations = true
}
