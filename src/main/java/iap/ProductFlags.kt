/*
 * Compile-time switches: iapEnabled turns in-app billing on and each other const marks a product
 * as offered; all eighteen are true here, and being const their values are fixed into the code
 * that reads them.
 */
package iap

/**
 * In-app billing on, and the products on sale.
 */
object ProductFlags {
    const val iapEnabled = true
    const val multipleAccounts = true
    const val contacts = true
    const val wearApp = true
    const val sound = true
    const val vibrate = true
    const val blocker = true
    const val blacklist = true
    const val unlimitedMessages = true
    const val unlimitedAliases = true
    const val tts = true
    const val reposition = true
    const val languages = true
    const val donation = true
    const val donation2 = true
    const val donation3 = true
    const val donation4 = true
    const val donation5 = true
}
