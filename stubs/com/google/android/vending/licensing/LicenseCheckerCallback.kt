/*
 * STAND-IN for the Play licence library's callback of a licence check (the library is not served by
 * Maven Central). Only LicenseChecker, the stand-in that always refuses, calls it, and only
 * onLicenseDenied. Written from this app's implementers (MainActivity, MailAppService).
 */
package com.google.android.vending.licensing

/**
 * Result of LicenseChecker.checkAccess. policyReason is the policy's verdict code (291 = retry),
 * responseData the licence server's response code, signedData its signed response, if any.
 */
interface LicenseCheckerCallback {
    fun onLicenseAllowed(policyReason: Int, responseData: Int, signedData: String?)

    fun onLicenseDenied(policyReason: Int, responseData: Int, signedData: String?)

    fun onApplicationError(errorCode: Int)
}
