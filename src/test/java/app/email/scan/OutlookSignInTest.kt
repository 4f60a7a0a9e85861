package app.email.scan

import android.content.pm.Signature
import android.content.pm.SigningInfo
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * An Office 365 account signing in with a token: MSAL (the real 4.2.0) has no registration and no
 * identity server here, refuses through its own error path, and the check goes on with the stored
 * password to the server (loopback, where nothing listens), all without an uncaught exception.
 */
@RunWith(RobolectricTestRunner::class)
class OutlookSignInTest : AccountCheck() {
    @Test
    fun signInFallsBackToPassword() {
        // The app is signed as on a device, by a key whose hash is not the config's placeholder.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signingInfo =
            SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature("30820100"))) }
        addAccount(8, 1, "127.0.0.1", null, "s3cret", false)
        check(1)
        waitFor("MSAL's refusal and the check's end") {
            logged("MSAL initialization failed") && logged("Falling back to password authentication") &&
                logged("disconnect event recorded")
        }
    }
}
