package auth

import android.app.Activity

/**
 * An OAuth token source for mail accounts: sign in with the user's help or silently, then hand out
 * the access token of the last sign-in.
 */
interface AuthProvider {
    /** The access token of the last successful sign-in, or null if there is none. */
    fun getAccessToken(): String?

    /** Signs in with a screen shown over [activity]; [callback] gets whether it succeeded. */
    fun signInInteractive(activity: Activity, callback: (Boolean) -> Unit)

    /** Signs in with the account already known, without any screen. */
    fun signInSilent(callback: (Boolean) -> Unit)
}
