package app.backup

/**
 * Sections of the sound chooser.
 */
object SoundSectionFlags {
    const val ttsSection = true
    const val customSoundsSection = true
    const val alertSoundsSection = true
    const val deviceSoundsSection = true
}
