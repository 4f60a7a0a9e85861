package app.backup

/**
 * Delete buttons of the notification command dialogs.
 */
object SoundFlags {
    const val deleteEnabled = true
    const val canDelete = deleteEnabled
    const val deleteAllEnabled = true
}
