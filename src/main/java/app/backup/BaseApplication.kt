/*
 * Runs process-wide startup for the app. onCreate registers a preference listener and starts an
 * optional background Play license check. When the persisted "setup" flag is unset, it also runs a
 * one-time setup of default preferences on a single-thread executor, and it starts the shared
 * contact manager. SetupTask writes the defaults and initializes alert storage; unless in
 * standalone mode, it broadcasts that setup is done. License state lives in the companion:
 * listeners added through addListener get the checker once the background thread builds it, and a
 * persisted failure counter stops further attempts after three failures in a row. onTerminate
 * cancels a pending setup and unregisters what onCreate registered.
 */
package app.backup

import android.annotation.SuppressLint
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import android.os.AsyncTask
import android.os.StrictMode
import android.preference.PreferenceManager
import android.util.Log
import androidx.core.content.ContextCompat
import com.pelvofen.mailapplib.androidnotification.WearAppSendService
import com.google.android.vending.licensing.LicenseChecker
import app.alerts.AlertDatabase
import app.backup.ViewFactory.AppInfoHelper
import app.commands.CommandTextMapper
import app.contacts.ContactManager
import app.licensing.LicenseObfuscator
import app.licensing.LicensePolicy
import logging.Logger
import app.notification.NotificationSender
import app.startup.StartupHooks
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * Subclasses may override appSpecificSetup to add their own defaults during first-run setup.
 */
abstract class BaseApplication : Application() {
    /**
     * Called with the license checker once it exists; see addListener and initLicenseRunnable for
     * when and on which thread.
     */
    interface PlayCheckerInitListener {
        fun onPlayCheckerInit(checker: LicenseChecker?)
    }

    /**
     * Writes first-run defaults and runs on executorService, so every step here is off the main
     * thread. Prefs come from the passed context, while the version lookup uses the companion
     * appContext.
     */
    inner class SetupTask(private val context: Context) : Runnable {
        private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

        override fun run() {
            val edit = prefs.edit()
            // Once this batch is applied, onCreate sees "setup" as true and skips setup on later
            // starts.
            edit.putBoolean("setup", true)
            edit.putBoolean("enable_watch_app", false)
            try {
                // appContext!! throws if onCreate has not stored it yet; the catch below prints
                // the trace and setup continues without sherlock_version.
                val pm = appContext!!.packageManager
                val info = pm.getPackageInfo(appContext!!.packageName, 0)
                edit.putInt("sherlock_version", info.versionCode)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            edit.putLong("install_date", System.currentTimeMillis())
            edit.putBoolean("cacheAlerts", true)
            edit.putString("accessory_action1_name", context.getString(StringIds.canned_reply_name1))
            edit.putString("accessory_action2_name", context.getString(StringIds.canned_reply_name2))
            edit.putString("accessory_action3_name", context.getString(StringIds.canned_reply_name3))
            edit.putString("accessory_action4_name", context.getString(StringIds.canned_reply_name4))
            edit.putString("accessory_action5_name", context.getString(StringIds.canned_reply_name5))
            edit.putString("accessory_action1_data", context.getString(StringIds.canned_reply_default_1))
            edit.putString("accessory_action2_data", context.getString(StringIds.canned_reply_default_2))
            edit.putString("accessory_action3_data", context.getString(StringIds.canned_reply_default_3))
            edit.putString("accessory_action4_data", context.getString(StringIds.canned_reply_default_4))
            edit.putString("accessory_action5_data", context.getString(StringIds.canned_reply_default_5))
            edit.putInt("not_icon_id", 0)
            edit.putInt("number_of_notifications", 1)
            edit.putBoolean("notification_summary", true)
            // detectAccessory returns -1 when nothing is found. Any other value is stored as
            // current_accessory and turns on the accessory command defaults. Otherwise
            // current_accessory becomes 7, and show_accessory and command1..3 stay unwritten.
            val isWearable = AppInfoHelper.detectAccessory(context)
            if (isWearable != -1) {
                edit.putBoolean("show_accessory", true)
                edit.putInt("current_accessory", isWearable)
                edit.putInt("command1", 0)
                edit.putInt("command2", 9)
                edit.putInt("command3", 2)
            } else {
                edit.putInt("current_accessory", 7)
            }
            edit.putInt("notification_priority", 1)
            edit.putInt("status_command1", 0)
            edit.putInt("status_command2", 9)
            edit.putInt("status_command3", 8)
            edit.putInt("popup_command1", 8)
            edit.putInt("popup_command2", 10)
            edit.putInt("popup_command3", 0)
            edit.putString("popup_overflow_commands", CommandTextMapper.CommandDefaults.defaultOverflowCommands())
            edit.putBoolean("popup_show_email_body", true)
            edit.putBoolean("popup_close_after_reply", true)
            edit.putInt("doze_amount", 20)
            // apply updates the in-memory prefs at once and writes to disk in the background, so
            // the reads below already see these values.
            edit.apply()
            AppInfoHelper.Storage.initialize(context)
            prefs.edit().putInt("simple_crypto_enryption", 1).apply()
            // settings_init guards a second group of defaults written only once, even if setup
            // runs again. The popup default follows AppConfig.standaloneMode.
            if (!prefs.getBoolean("settings_init", false)) {
                try {
                    val editor = prefs.edit()
                    editor.putBoolean("alerts_enabled", true)
                    editor.putBoolean("show_popup_nofications", AppConfig.standaloneMode)
                    editor.putBoolean("vibrate_on_silent", true)
                    editor.putBoolean("show_disconnects", false)
                    editor.putInt("notice_action", 2)
                    editor.putBoolean("enable_do_not_disturb", false)
                    editor.putBoolean("log_file", false)
                    editor.putBoolean("settings_init", true)
                    editor.putInt("do_not_disturb_start_hour", 22)
                    editor.putInt("do_not_disturb_start_min", 0)
                    editor.putInt("do_not_disturb_end_hour", 6)
                    editor.putInt("do_not_disturb_end_min", 0)
                    editor.apply()
                } catch (e: Exception) {
                    Logger.logError(TAG, "Error: failure during init prefs")
                }
            }
            // Runs after all base defaults are applied, so values a subclass writes here replace
            // them.
            appSpecificSetup()
            try {
                // Waits 250 ms before the alert database is initialized; an interrupt only prints
                // the trace and setup goes on.
                Thread.sleep(250)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
            AlertDatabase.initialize(context)
            // Sent only outside standalone mode, matching the account change broadcast in
            // startAccountSetup.
            if (!AppConfig.standaloneMode) {
                val account_intent = Intent(AppConfig.setupCompleteAction)
                context.sendBroadcast(account_intent)
            }
            // An analytics failure is logged and does not affect the settings already written.
            try {
                AppInfoHelper.Analytics.logSnapshot(context, true)
                Log.d(TAG, "Logged analytics snapshot on setup")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to log analytics snapshot on setup", e)
            }
        }
    }

    /**
     * Hook called from SetupTask on the executor thread after the base defaults are applied; does
     * nothing by default.
     */
    open fun appSpecificSetup() {
    }

    /**
     * A single thread, so submitted setups run one after another and never in parallel.
     */
    private val executorService = Executors.newSingleThreadExecutor()

    private var mPrefs: SharedPreferences? = null

    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly; an
     * unreferenced listener could be collected and stop firing.
     */
    private val mPrefsListener: OnSharedPreferenceChangeListener = PrefsChangeListener()

    /**
     * Stops a second license thread from starting while one is running; cleared in the runnable's
     * finally block.
     */
    private var mInitializingLicense = false

    override fun onCreate() {
        super.onCreate()
        StartupHooks.install(this)
        // Must be set before setup or the preference listener run, since both read appContext.
        appContext = applicationContext
        // Replaces the VM policy with one that enables no checks.
        StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().build())
        mPrefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        mPrefs?.registerOnSharedPreferenceChangeListener(mPrefsListener)
        // getString throws ClassCastException when the stored value is not a String; the catch
        // then overwrites it with the default.
        try {
            mPrefs?.getString("popup_overflow_commands", CommandTextMapper.CommandDefaults.defaultOverflowCommands())
        } catch (e: Exception) {
            mPrefs?.edit()?.putString("popup_overflow_commands", CommandTextMapper.CommandDefaults.defaultOverflowCommands())?.apply()
        }
        // When SMS support is off in the config, "sms" is forced to false on every start.
        if (!AppConfig.smsEnabled) {
            mPrefs?.edit()?.putBoolean("sms", false)?.apply()
        }
        // Runs before Logger.initialize, so its messages go to Log rather than Logger.
        initPlayLicenseCheck()
        val context = applicationContext
        Logger.initialize(context)
        Logger.logInfo(TAG, "Application created")
        // setupTask is static, so a non-null value means setup was already submitted in this
        // process and is not submitted again. Otherwise the persisted "setup" flag decides.
        if (setupTask == null) {
            val setupDone = mPrefs?.getBoolean("setup", false)!!
            if (!setupDone) {
                startAccountSetup()
            }
        }
        Logger.logInfo(TAG, "active profile ID: " + mPrefs?.getInt("active_profile_id", 0))
        // Any value other than 3, including -1 for a missing key, resets the Pebble alert.
        val currentAccessory = mPrefs?.getInt("current_accessory", -1)
        if (currentAccessory == null || currentAccessory != 3) {
            NotificationSender.resetPebbleAlert(applicationContext, -1)
        }
        // The manager is a process-wide singleton: it is initialized once per process but started
        // on each onCreate.
        if (!mContactManager.isInitialized()) {
            mContactManager.initialize(applicationContext)
        }
        mContactManager.start()
        AppInfoHelper.onAppCreated(applicationContext)
        try {
            AppInfoHelper.Analytics.logStartupSnapshot(applicationContext)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to log analytics snapshot on startup", e)
        }
    }

    /**
     * Submits setup and, outside standalone mode, broadcasts accountChangeAction right away
     * without waiting for setup to finish.
     */
    private fun startAccountSetup() {
        setupTask = executorService.submit(SetupTask(applicationContext))
        Log.i(TAG, "issuing account change to server")
        if (!AppConfig.standaloneMode) {
            val account_intent = Intent()
            account_intent.action = AppConfig.accountChangeAction
            sendBroadcast(account_intent)
        }
    }

    override fun onLowMemory() {
        Logger.logInfo(TAG, "Overall device is low on memory")
        super.onLowMemory()
    }

    /**
     * Android calls onTerminate only in emulated processes, not on production devices, so this
     * cleanup does not run in normal use.
     */
    override fun onTerminate() {
        Logger.shutdown()
        if (setupTask != null) {
            if (!setupTask!!.isCancelled) {
                try {
                    // cancel(false) does not interrupt a setup that is already running; it only
                    // stops one that has not started.
                    setupTask?.cancel(false)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        Log.d(TAG, "onTerminate(): The application closed")
        mContactManager.stop()
        // mPrefs!! assumes onCreate ran and assigned it.
        mPrefs!!.unregisterOnSharedPreferenceChangeListener(mPrefsListener)
        super.onTerminate()
    }

    /**
     * Tells the watch app when the alert or snooze preference changes.
     */
    private inner class PrefsChangeListener : OnSharedPreferenceChangeListener {
        /**
         * Asks WearAppSendService to run op 5. It is started as a foreground service, so on
         * Android 8 and later the service must call startForeground soon after it starts.
         */
        private fun sendWatchCommand() {
            val context = applicationContext
            val i = Intent("intent.action.watch_app_cmd")
            i.component = ComponentName(context, WearAppSendService::class.java)
            i.putExtra("op", 5)
            ContextCompat.startForegroundService(applicationContext, i)
        }

        /**
         * Acts only when the package name contains "wearmail" or "hermes" and the key is
         * "alerts_enabled" or "snooze". For example, changing "snooze" sends one command, while
         * changing "doze_amount" does nothing.
         */
        private fun onWatchedPrefChanged(prefName: String) {
            if (appContext != null) {
                val pkgName = appContext!!.packageName
                if (pkgName != null) {
                    if (pkgName.contains("wearmail")
                        || pkgName.contains("hermes")
                    ) {
                        when (prefName) {
                            "alerts_enabled", "snooze" -> sendWatchCommand()
                        }
                    }
                }
            }
        }

        /**
         * A null key, which newer Android versions send when prefs are cleared, is ignored.
         */
        override fun onSharedPreferenceChanged(prefs: SharedPreferences, key: String?) {
            key?.let { onWatchedPrefChanged(it) }
        }
    }

    companion object {

        /**
         * One ContactManager for the whole process: onCreate initializes it once and starts it,
         * and onTerminate stops it.
         */
        @SuppressLint("StaticFieldLeak")
        @JvmField
        val mContactManager: ContactManager = ContactManager()
        private var mSetupTask: AsyncTask<Void, Void, Void>? = null
        private val TAG: String? = BaseApplication::class.java.name
        /**
         * add and remove lock on the companion, while the license runnable iterates this list
         * while holding the application instance's lock.
         */
        private val mOnPlayCheckerInitCallbacks = ArrayList<PlayCheckerInitListener>()

        /**
         * Written only by the license thread; stays null until a checker has been built.
         */
        var playLicenseChecker: LicenseChecker? = null
            private set

        /**
         * Future of the submitted setup; it is never reset to null afterwards.
         */
        private var setupTask: Future<*>? = null

        private var appContext: Context? = null

        /**
         * Persisted across starts, so failures accumulate over restarts; a success resets it to 0.
         */
        private const val PREF_LICENSE_FAIL_COUNT = "license_check_fail_count"
        private const val LICENSE_FAIL_MAX = 3

        /**
         * Adds l only once. If the checker already exists, every registered listener, not only l,
         * is called right away on the calling thread; otherwise l waits for the license thread.
         */
        @JvmStatic
        @Synchronized
        fun addListener(l: PlayCheckerInitListener) {
            if (!mOnPlayCheckerInitCallbacks.contains(l)) {
                mOnPlayCheckerInitCallbacks.add(l)
            }
            if (playLicenseChecker != null) {
                val iterator = mOnPlayCheckerInitCallbacks.iterator()
                while (iterator.hasNext()) {
                    iterator.next().onPlayCheckerInit(playLicenseChecker)
                }
            }
        }

        /**
         * Returns null until onCreate has run.
         */
        fun getAppContext(): Context? {
            return appContext
        }

        /**
         * Removing a listener that was never added does nothing.
         */
        @JvmStatic
        @Synchronized
        fun removeListener(l: PlayCheckerInitListener) {
            mOnPlayCheckerInitCallbacks.remove(l)
        }
    }

    /**
     * Skips when prefs are missing, after LICENSE_FAIL_MAX stored failures, when
     * AppConfig.checkPlayLicense is off, or when a checker exists or is being built. Example: with
     * failCount 3 it skips; with 2 it tries, and a failure stores 3, so the next start skips.
     */
    private fun initPlayLicenseCheck() {
        val prefs = mPrefs ?: return
        val failCount = prefs.getInt(PREF_LICENSE_FAIL_COUNT, 0)
        // Give up after repeated failures so a broken device does not retry on every start
        if (failCount >= LICENSE_FAIL_MAX) {
            Log.w(TAG, "initCheckPlayLicense: skipping — $failCount consecutive failures (device has broken crypto)")
            return
        }
        if (AppConfig.checkPlayLicense) {
            if (playLicenseChecker == null && !mInitializingLicense) {
                mInitializingLicense = true
                // A plain thread rather than executorService, so the license check can run at the
                // same time as setup.
                Thread(initLicenseRunnable(prefs, failCount)).start()
            }
        }
    }

    /**
     * Builds the policy from the device id, package name and configured salt. If the public key is
     * null, the !! throws, and this counts as a failure like any other exception.
     */
    private fun initLicenseRunnable(prefs: SharedPreferences, failCount: Int) = Runnable {
        try {
            val license_key = AppInfoHelper.getDeviceId(applicationContext)
            val checkerField = LicenseChecker.TAG
            val policy = LicensePolicy(applicationContext, LicenseObfuscator(AppConfig.licenseSalt, packageName, license_key))
            playLicenseChecker = LicenseChecker(applicationContext, policy, AppConfig.licensePublicKey!!, 1, 2)
            // A success resets the counter, so only failures in a row count toward the limit.
            prefs.edit().putInt(PREF_LICENSE_FAIL_COUNT, 0).apply()
            // Callbacks run on this background thread, not on the main thread.
            synchronized(this@BaseApplication) {
                for (cb in mOnPlayCheckerInitCallbacks) {
                    cb.onPlayCheckerInit(playLicenseChecker)
                }
            }
        } catch (e: Exception) {
            // Counts from the value read when the check started. For example, failCount 1 stores
            // 2.
            val newCount = failCount + 1
            Log.e(TAG, "initCheckPlayLicense: failed (attempt $newCount/$LICENSE_FAIL_MAX) — ${e.message}", e)
            prefs.edit().putInt(PREF_LICENSE_FAIL_COUNT, newCount).apply()
        } finally {
            // Cleared on success and on failure, so a later call can start a new attempt if the
            // checker is still null.
            mInitializingLicense = false
        }
    }
}
