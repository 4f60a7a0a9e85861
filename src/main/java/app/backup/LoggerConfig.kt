package app.backup

/**
 * Extras key under which the popup list hands the chosen popup's id to the popup editor.
 */
object LoggerConfig {
    const val className = "popup_id"
}
