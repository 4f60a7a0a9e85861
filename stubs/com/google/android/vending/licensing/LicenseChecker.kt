/*
 * STAND-IN, ALWAYS REFUSES. Takes the place of the Play licence library's LicenseChecker
 * (com.google.android.vending licensing is not served by Maven Central). It contacts no licence
 * server: access is never allowed and every check ends in onLicenseDenied. Written from this app's
 * callers only (BaseApplication, BaseMainActivity, MainActivity, AccountThread, MailAppService).
 */
package com.google.android.vending.licensing

import android.content.Context
import android.util.Log
import app.licensing.LicensePolicy

/**
 * Built by BaseApplication from the policy and the build's public key. option1 and option2 are the
 * two ints that caller passes (1 and 2); their meaning is not visible from the callers and this
 * stand-in does not use them, nor the key or the policy.
 */
class LicenseChecker(
    context: Context,
    policy: LicensePolicy,
    publicKey: String,
    option1: Int,
    option2: Int
) {
    /**
     * Whether the licence allows the app to run. Always false: there is no licence response here
     * that could allow it.
     */
    fun isAccessAllowed(): Boolean = false

    /**
     * Checks the licence and answers [callback] at once, on the calling thread, with a refusal:
     * NOT_LICENSED as both reason and response, never RETRY (291), no signed data.
     */
    fun checkAccess(callback: LicenseCheckerCallback) {
        Log.w(TAG, "No licence server: access refused")
        callback.onLicenseDenied(NOT_LICENSED, NOT_LICENSED, null)
    }

    companion object {
        const val TAG = "LicenseChecker"

        /** The library's documented Policy value for "not licensed" (0x0231). */
        private const val NOT_LICENSED = 561
    }
}
