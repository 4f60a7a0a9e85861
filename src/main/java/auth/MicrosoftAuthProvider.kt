/*
 * Obtains OAuth2 access tokens for mail access through the MSAL multiple-account client,
 * implementing AuthProvider. Construction starts asynchronous creation of the MSAL application.
 * Its listener records either the app or the error, then loads cached accounts and makes the first
 * one active. The public entry points first wait for that setup through awaitReady, which polls
 * shared flags, then hand off to acquireInteractiveToken or acquireSilentToken, and both of those
 * store their result in authResult. getAccessToken and fetchAccessToken read the token from that
 * stored result, and fetchAccessToken falls back to a silent refresh when the token is missing or
 * expired.
 */
package auth

import android.app.Activity
import android.content.Context
import android.util.Log
import com.pelvofen.mailapplib.R
import com.microsoft.identity.client.AcquireTokenParameters
import com.microsoft.identity.client.AcquireTokenSilentParameters
import com.microsoft.identity.client.AuthenticationCallback
import com.microsoft.identity.client.IAccount
import com.microsoft.identity.client.IAuthenticationResult
import com.microsoft.identity.client.IMultipleAccountPublicClientApplication
import com.microsoft.identity.client.IPublicClientApplication
import com.microsoft.identity.client.PublicClientApplication
import com.microsoft.identity.client.SilentAuthenticationCallback
import com.microsoft.identity.client.exception.MsalException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The configResId default is computed from the context during construction, before init runs, so
 * the check in init sees the resolved id.
 */
class MicrosoftAuthProvider(
    private val context: Context,
    private val configResId: Int = run {
        // Pick the MSAL config matching the installed app variant. The configs (res/raw) carry a
        // placeholder client id and signature hash: the app has no Azure registration, so creating the MSAL
        // application fails, sign-in reports failure and accounts use their stored password.
        val packageName = context.packageName
        /**
         * The match is on the running package name. Any package not listed falls back to the
         * enotify config, so an unknown variant still gets a resource id rather than the 0 that
         * init rejects.
         */
        when (packageName) {
            "com.maxlabmobile.emailspamfilter" -> R.raw.spamblocker_auth_config
            "com.maxlabmobile.voicemail" -> R.raw.voicemail_auth_config
            "com.maxlabmobile.emailtosmsgateway" -> R.raw.email2smsgateway_auth_config
            "com.elderex.enotify" -> R.raw.enotify_auth_config
            "com.maxlabmobile.emailpopup" -> R.raw.emailpopup_auth_config
            "com.elderex.enotifylite" -> R.raw.enotifylite_auth_config
            else -> R.raw.enotify_auth_config
        }
    }
) : AuthProvider {

    companion object {
        /**
         * The same three scopes are requested for interactive and for silent acquisition, so a
         * silent request asks for exactly what the interactive flow asked the user to grant.
         */
        private val SCOPES = arrayOf(
            "https://outlook.office.com/IMAP.AccessAsUser.All",
            "https://outlook.office.com/SMTP.Send",
            "https://outlook.office.com/Mail.Read"
        )
    }

    // Set only by the creation listener. It stays null until then, and stays null for good if
    // creation fails.
    private var msalApp: IMultipleAccountPublicClientApplication? = null
    // Starts as the first cached account found at load and is replaced by each successful
    // interactive sign-in. Silent acquisition cannot run without it.
    private var activeAccount: IAccount? = null
    // Holds the latest result from either interactive or silent acquisition. Every token read in
    // this class goes through it.
    private var authResult: IAuthenticationResult? = null
    // initialized becomes true on both success and failure of creation so that waiters stop
    // polling, and initError is what separates the failure case.
    private var initialized = false
    private var initError: Exception? = null
    // Volatile because awaitReady polls it from an IO thread while the MSAL callback writes it. It
    // is set true on both success and error, so the wait never depends on accounts existing.
    @Volatile private var accountsLoaded = false
    
    init {
        // A zero resource id fails fast with IllegalArgumentException before any MSAL call is
        // made.
        require(configResId != 0) { "Must provide configResId for MSAL key config resource" }
        Log.d("MicrosoftAuthProvider", "Initializing Microsoft Auth Provider...")
        
        // Create MSAL application
        PublicClientApplication.createMultipleAccountPublicClientApplication(
            context,
            configResId,
            object : IPublicClientApplication.IMultipleAccountApplicationCreatedListener {
                // The order matters: msalApp is set before loadExistingAccounts runs. That method
                // calls through msalApp, and if msalApp were still null it would do nothing and
                // never set accountsLoaded.
                override fun onCreated(application: IMultipleAccountPublicClientApplication) {
                    Log.d("MicrosoftAuthProvider", "MSAL application created successfully")
                    msalApp = application
                    initialized = true
                    initError = null
                    loadExistingAccounts()
                }
                
                // Failure still sets initialized, so awaitReady returns false at once instead of
                // waiting out its timeout. msalApp stays null in this case.
                override fun onError(exception: MsalException) {
                    Log.e("MicrosoftAuthProvider", "MSAL initialization failed: ${exception.message}")
                    Log.e("MicrosoftAuthProvider", "Error code: ${exception.errorCode}")
                    Log.e("MicrosoftAuthProvider", "Error details: $exception")
                    
                    // Check for common registration issues
                    when {
                        // The checks run in order and only the first match is logged. For example,
                        // a message containing both redirect_uri and signature is reported as a
                        // redirect mismatch. A null message matches none of them and falls through
                        // to the unknown case.
                        exception.message?.contains("AADSTS50105") == true -> {
                            Log.e("MicrosoftAuthProvider", "Diagnosis: Application not registered correctly in Azure AD")
                        }
                        exception.message?.contains("AADSTS7000218") == true -> {
                            Log.e("MicrosoftAuthProvider", "Diagnosis: Invalid client secret or certificate")
                        }
                        exception.message?.contains("redirect_uri") == true -> {
                            Log.e("MicrosoftAuthProvider", "Diagnosis: Redirect URI mismatch between app and Azure AD registration")
                        }
                        exception.message?.contains("signature") == true -> {
                            Log.e("MicrosoftAuthProvider", "Diagnosis: App signature hash not registered in Azure AD")
                        }
                        else -> {
                            Log.e("MicrosoftAuthProvider", "Diagnosis: Unknown MSAL initialization error")
                        }
                    }
                    
                    initError = exception
                    initialized = true
                }
            }
        )
    }
    
    // True only after successful creation. The sign-in entry points use it to skip awaitReady's
    // polling when setup has already finished.
    private fun isReady(): Boolean {
        return initialized && msalApp != null && initError == null
    }
    
    // When several accounts are cached, result[0] becomes the active one. An empty list leaves
    // activeAccount unchanged, so silent sign-in reports false until an interactive sign-in
    // supplies an account.
    private fun loadExistingAccounts() {
        msalApp?.getAccounts(object : IPublicClientApplication.LoadAccountsCallback {
            override fun onTaskCompleted(result: MutableList<IAccount>?) {
                Log.d("MicrosoftAuthProvider", "Found ${result?.size ?: 0} existing accounts")
                if (!result.isNullOrEmpty()) {
                    activeAccount = result[0]
                    Log.d("MicrosoftAuthProvider", "Set active account: ${activeAccount?.username}")
                }
                accountsLoaded = true
            }
            
            override fun onError(exception: MsalException) {
                Log.w("MicrosoftAuthProvider", "Error loading existing accounts: ${exception.message}")
                accountsLoaded = true
            }
        })
    }
    
    // Logs only whether the token is present and its length, never the token text.
    private fun logAccessToken(accessToken: String?) {
        if (accessToken != null) {
            Log.d("MicrosoftAuthProvider", "✅ Microsoft OAuth2 Token Received")
            Log.d("MicrosoftAuthProvider", "📏 Full Token Length: ${accessToken.length} characters")
        } else {
            Log.w("MicrosoftAuthProvider", "❌ Microsoft OAuth2 Token is NULL")
        }
    }
    
    // Every branch reports through callback. It gets true only from onSuccess or from a partial
    // success after declined scopes that a later silent sign-in confirms.
    private fun acquireInteractiveToken(activity: Activity, callback: (Boolean) -> Unit) {
        val app = msalApp
        if (app == null) {
            Log.e("MicrosoftAuthProvider", "MSAL app is null")
            callback(false)
            return
        }
        
        // An exception thrown while building or starting the request is reported as false instead
        // of propagating to the caller.
        try {
            app.acquireToken(
                AcquireTokenParameters.Builder()
                    .startAuthorizationFromActivity(activity)
                    .withScopes(SCOPES.toList())
                    .withCallback(object : AuthenticationCallback {
                        override fun onSuccess(result: IAuthenticationResult) {
                            Log.i("MicrosoftAuthProvider", "Interactive sign-in successful for user: ${result.account.username}")
                            // Storing the result here makes its token visible to getAccessToken
                            // and fetchAccessToken. The signed-in account also becomes the one
                            // used for later silent refreshes.
                            authResult = result
                            activeAccount = result.account
                            logAccessToken(result.accessToken)
                            callback(true)
                        }
                        
                        override fun onError(exception: MsalException) {
                            Log.e("MicrosoftAuthProvider", "Interactive sign-in failed: ${exception.message}")
                            Log.e("MicrosoftAuthProvider", "Error code: ${exception.errorCode}")
                            
                            // Handle different error types with specific strategies
                            when (exception.errorCode) {
                                "declined_scope_error" -> {
                                    Log.w("MicrosoftAuthProvider", "Some requested scopes were declined by Microsoft. However, core email scopes may have been granted.")
                                    Log.i("MicrosoftAuthProvider", "Microsoft may have granted sufficient scopes for email functionality. This is often acceptable.")
                                    
                                    // Try to get accounts and check if we actually have sufficient permissions
                                    try {
                                        // Instead of failing outright, this adopts the first
                                        // cached account and lets signInSilent decide the outcome.
                                        // The callback gets true only if a silent token for SCOPES
                                        // is then obtained for that account.
                                        msalApp?.getAccounts(object : IPublicClientApplication.LoadAccountsCallback {
                                            override fun onTaskCompleted(result: MutableList<IAccount>?) {
                                                if (!result.isNullOrEmpty()) {
                                                    activeAccount = result[0]
                                                    Log.i("MicrosoftAuthProvider", "Found account after scope decline: ${activeAccount?.username}")
                                                    
                                                    // Try silent sign-in to verify we have the necessary tokens
                                                    signInSilent { silentResult ->
                                                        if (silentResult) {
                                                            Log.i("MicrosoftAuthProvider", "Partial authentication succeeded - we have access tokens despite declined scopes")
                                                            callback(true)
                                                        } else {
                                                            Log.w("MicrosoftAuthProvider", "No valid tokens available despite account being present")
                                                            callback(false)
                                                        }
                                                    }
                                                } else {
                                                    Log.w("MicrosoftAuthProvider", "No accounts found after scope decline")
                                                    callback(false)
                                                }
                                            }
                                            
                                            override fun onError(exception: MsalException) {
                                                Log.w("MicrosoftAuthProvider", "Error checking accounts after scope decline: ${exception.message}")
                                                callback(false)
                                            }
                                        })
                                    } catch (e: Exception) {
                                        Log.w("MicrosoftAuthProvider", "Exception checking for partial success after scope decline", e)
                                        callback(false)
                                    }
                                }
                                "user_cancel", "authentication_canceled" -> {
                                    // Both cancel error codes and the separate onCancel callback
                                    // end the same way, with false.
                                    Log.w("MicrosoftAuthProvider", "User cancelled authentication")
                                    callback(false)
                                }
                                "interaction_required" -> {
                                    Log.e("MicrosoftAuthProvider", "User interaction required but failed")
                                    callback(false)
                                }
                                "invalid_client" -> {
                                    Log.e("MicrosoftAuthProvider", "Invalid client configuration - check Azure AD app registration")
                                    callback(false)
                                }
                                else -> {
                                    Log.e("MicrosoftAuthProvider", "Unknown authentication error: ${exception.errorCode}")
                                    callback(false)
                                }
                            }
                        }
                        
                        override fun onCancel() {
                            Log.w("MicrosoftAuthProvider", "Interactive sign-in cancelled by user")
                            callback(false)
                        }
                    })
                    .build()
            )
        } catch (e: Exception) {
            Log.e("MicrosoftAuthProvider", "Exception during interactive sign-in", e)
            callback(false)
        }
    }
    
    // Needs both the app and an active account. If either is missing, it reports false without
    // contacting MSAL.
    private fun acquireSilentToken(callback: (Boolean) -> Unit) {
        val app = msalApp
        val account = activeAccount
        
        if (app == null || account == null) {
            Log.w("MicrosoftAuthProvider", "MSAL app or active account is null")
            callback(false)
            return
        }
        
        try {
            app.acquireTokenSilentAsync(
                AcquireTokenSilentParameters.Builder()
                    .withScopes(SCOPES.toList())
                    .forAccount(account)
                    .fromAuthority("https://login.microsoftonline.com/common/")
                    .withCallback(object : SilentAuthenticationCallback {
                        // MSAL may deliver a null result here. It is still stored, which clears
                        // the previously held token, and it is reported as false.
                        override fun onSuccess(result: IAuthenticationResult?) {
                            Log.i("MicrosoftAuthProvider", "Silent sign-in successful")
                            authResult = result
                            logAccessToken(result?.accessToken)
                            callback(result != null)
                        }
                        
                        // Every error code ends in false, and the branches differ only in what
                        // they log. Callers therefore cannot tell an expired grant from a
                        // misconfigured client.
                        override fun onError(exception: MsalException) {
                            Log.w("MicrosoftAuthProvider", "Silent sign-in failed: ${exception.message}")
                            Log.w("MicrosoftAuthProvider", "Error code: ${exception.errorCode}")
                            
                            // Handle different silent failure scenarios
                            when (exception.errorCode) {
                                "invalid_grant" -> {
                                    Log.w("MicrosoftAuthProvider", "Token expired or invalid - need interactive sign-in")
                                    callback(false)
                                }
                                "no_current_account" -> {
                                    Log.w("MicrosoftAuthProvider", "No current account found")
                                    callback(false)
                                }
                                "invalid_client" -> {
                                    Log.e("MicrosoftAuthProvider", "Invalid client configuration")
                                    callback(false)
                                }
                                else -> {
                                    Log.w("MicrosoftAuthProvider", "Silent authentication failed: ${exception.errorCode}")
                                    callback(false)
                                }
                            }
                        }
                    })
                    .build()
            )
        } catch (e: Exception) {
            Log.e("MicrosoftAuthProvider", "Exception during silent sign-in", e)
            callback(false)
        }
    }
    
    // One deadline covers both waits. If creation takes 3000 ms of the default 10000 ms, account
    // loading gets the remaining 7000 ms. Polling every 100 ms on Dispatchers.IO keeps the
    // caller's thread free.
    private suspend fun awaitReady(timeoutMs: Long = 10000L): Boolean = withContext(Dispatchers.IO) {
        val startTime = System.currentTimeMillis()
        
        // Wait for initialization
        while (!initialized && (System.currentTimeMillis() - startTime) < timeoutMs) {
            delay(100)
        }
        
        if (!initialized) {
            Log.e("MicrosoftAuthProvider", "MSAL initialization timeout after ${timeoutMs}ms")
            return@withContext false
        }
        
        if (initError != null) {
            Log.e("MicrosoftAuthProvider", "MSAL initialization failed: ${initError?.message}")
            return@withContext false
        }
        
        // Wait for accounts to be loaded
        while (!accountsLoaded && (System.currentTimeMillis() - startTime) < timeoutMs) {
            delay(100)
        }
        
        // An account-load timeout is only logged. The result then depends on msalApp alone, so
        // callers may go ahead while no active account has been chosen yet.
        if (!accountsLoaded) {
            Log.w("MicrosoftAuthProvider", "Account loading timeout after ${timeoutMs}ms")
        }
        
        return@withContext msalApp != null
    }
    
    // Returns the stored token without checking its expiry and without waiting for initialization,
    // and an empty token counts as none. fetchAccessToken is the path that checks expiry and
    // refreshes.
    override fun getAccessToken(): String? {
        val token = authResult?.accessToken
        if (token != null && token.isNotEmpty()) {
            Log.d("MicrosoftAuthProvider", "Getting cached access token: available")
            return token
        }
        
        Log.d("MicrosoftAuthProvider", "No cached access token available")
        return null
    }
    
    // Reads authResult after the silent attempt has stored its result. A reported success with a
    // null or empty token therefore still yields null.
    private fun applyRefreshResult(callback: (String?) -> Unit, success: Boolean) {
        val token = authResult?.accessToken
        if (success && token != null && token.isNotEmpty()) {
            Log.d("MicrosoftAuthProvider", "Silent refresh succeeded")
            logAccessToken(token)
            callback(token)
        } else {
            Log.w("MicrosoftAuthProvider", "Silent refresh failed")
            callback(null)
        }
    }

    // Every outcome, including exceptions, reaches callback on the main thread. A cached non-empty
    // token that has not expired is returned without any refresh attempt. Otherwise a silent refresh is tried only when
    // an active account exists.
    fun fetchAccessToken(callback: (String?) -> Unit) {
        // Wait in the background, deliver results on the main thread
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Wait for MSAL to be ready
                val ready = awaitReady()
                
                if (!ready) {
                    Log.e("MicrosoftAuthProvider", "MSAL not initialized, cannot fetch token")
                    withContext(Dispatchers.Main) {
                        callback(null)
                    }
                    return@launch
                }
                
                // Check if we have a cached token
                val cachedToken = authResult?.accessToken
                // Expiry is compared in epoch milliseconds. A token whose expiresOn is one second
                // ahead counts as valid and is returned, while one expiring exactly now is
                // refreshed. A missing expiry forces a refresh even when a token exists.
                val cachedExpiry = authResult?.expiresOn
                if (cachedToken != null && cachedToken.isNotEmpty() &&
                    cachedExpiry != null && cachedExpiry.time > System.currentTimeMillis()) {
                    Log.d("MicrosoftAuthProvider", "Returning cached access token")
                    logAccessToken(cachedToken)
                    withContext(Dispatchers.Main) {
                        callback(cachedToken)
                    }
                    return@launch
                }
                
                // Try to refresh silently if we have an active account
                if (activeAccount != null) {
                    Log.d("MicrosoftAuthProvider", "No cached token, attempting silent refresh...")
                    // The coroutine does not wait for the refresh to finish. applyRefreshResult
                    // passes the outcome to callback whenever signInSilent reports back.
                    withContext(Dispatchers.Main) {
                        signInSilent { silentSuccess ->
                            applyRefreshResult(callback, silentSuccess)
                        }
                    }
                } else {
                    Log.e("MicrosoftAuthProvider", "No active account for token refresh")
                    withContext(Dispatchers.Main) {
                        callback(null)
                    }
                }
            } catch (e: Exception) {
                Log.e("MicrosoftAuthProvider", "Exception during async token fetch", e)
                withContext(Dispatchers.Main) {
                    callback(null)
                }
            }
        }
    }

    // If setup is already done, the request starts immediately on the caller's thread. Otherwise a
    // main-thread coroutine waits up to the default 10000 ms, then starts the request, or reports
    // false on timeout or creation failure.
    override fun signInInteractive(activity: Activity, callback: (Boolean) -> Unit) {
        Log.d("MicrosoftAuthProvider", "Starting interactive sign-in...")
        
        if (isReady()) {
            acquireInteractiveToken(activity, callback)
        } else {
            Log.d("MicrosoftAuthProvider", "MSAL not yet initialized, waiting asynchronously...")
            CoroutineScope(Dispatchers.Main).launch {
                val ready = awaitReady()
                
                if (ready && msalApp != null) {
                    acquireInteractiveToken(activity, callback)
                } else {
                    Log.e("MicrosoftAuthProvider", "MSAL initialization failed or timed out")
                    callback(false)
                }
            }
        }
    }
    
    // Uses the same wait-then-dispatch logic as signInInteractive. It is also called by the
    // declined-scope recovery and by fetchAccessToken, so both of those paths get false when no
    // active account exists.
    override fun signInSilent(callback: (Boolean) -> Unit) {
        Log.d("MicrosoftAuthProvider", "Starting silent sign-in...")
        
        if (isReady()) {
            acquireSilentToken(callback)
        } else {
            Log.d("MicrosoftAuthProvider", "MSAL not yet initialized, waiting asynchronously...")
            CoroutineScope(Dispatchers.Main).launch {
                val ready = awaitReady()
                
                if (ready && msalApp != null) {
                    acquireSilentToken(callback)
                } else {
                    Log.e("MicrosoftAuthProvider", "MSAL initialization failed or timed out")
                    callback(false)
                }
            }
        }
    }
}
