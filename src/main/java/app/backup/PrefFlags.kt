package app.backup

/**
 * Which optional items the main menu shows.
 */
object PrefFlags {
    const val shareEnabled = true
    const val releaseNotesEnabled = true
    const val iapEnabled = true
    // BaseMainActivity has no action for Help (the FAQ and guide have their own items): hidden
    const val helpEnabled = false
}
