/*
 * STAND-IN for the Qualcomm Toq "Deck of Cards" SDK (not served by Maven Central), under the
 * renamed package the app uses. Written from the app's callers only (toq.ToqManager).
 */
package deck

/**
 * Applet installation and watch connection events.
 */
interface DeckManagerListener {
    fun onInstallationSuccessful()
    fun onInstallationDenied()
    fun onUninstalled()
    fun onConnected()
    fun onDisconnected()
}
