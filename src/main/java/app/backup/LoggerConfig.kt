package app.backup

/**
 * Extra key under which the popup list hands the chosen popup id to the popup editor.
 */
object LoggerConfig {
    const val className = "popup_id"
}
