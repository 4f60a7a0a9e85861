package app.backup

/**
 * Which optional items the main menu shows.
 */
object PrefFlags {
    const val shareEnabled = true
    const val releaseNotesEnabled = true
    const val iapEnabled = true
    const val helpEnabled = true
}
