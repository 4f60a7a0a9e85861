/*
 * Routes broadcasts to the app's services. System events (boot, app update, Doze changes,
 * screen-on, battery, connectivity), the heartbeat alarm and the app's own AppConfig actions are
 * each turned into an explicit intent for MailAppService, mostly through
 * ServiceLauncher.launchMailService. That method checks the alerts preference and hands the start
 * to MailAppSyncWorker through WorkManager when the system refuses a foreground start.
 * MailAppEnvService is started by launchEnvService and stopped by shutdownEnvService;
 * launchEnvService checks two preferences. The companion holds lastBatteryLevel, so a battery
 * level is forwarded only when it changes. Two actions start threads: one exports a backup and
 * broadcasts scanStorageAction, and the other imports that file and removes a duplicate "Default"
 * profile.
 */
package com.pelvofen.mailapplib.service.mail

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.PowerManager
import android.util.Log

import androidx.core.content.ContextCompat
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf

import app.alerts.AlertDatabase

import app.backup.AppConfig
import app.backup.BackupManager
import app.backup.ViewFactory

import logging.Logger

import app.prefs.PreferenceHelper

import com.pelvofen.mailapplib.androidnotification.WearAppSendService

import battery.BatteryLevel

import java.io.File

/**
 * MailAppEnvService registers an instance of this class for its battery, connectivity, Doze and
 * screen actions, and its heartbeat alarm targets this class by component. Each onReceive call
 * handles one action and then returns.
 */
class MailAppServiceStarter : BroadcastReceiver() {

    /**
     * Takes a legacy ConnectivityManager.TYPE_* constant from NetworkInfo.type and returns its
     * name for logging. Any type not listed here yields "unknown".
     */
    private fun describeNetworkType(info: Int): String {
        return when (info) {
            ConnectivityManager.TYPE_BLUETOOTH -> "TYPE_BLUETOOTH"
            ConnectivityManager.TYPE_ETHERNET -> "TYPE_ETHERNET"
            ConnectivityManager.TYPE_MOBILE -> "TYPE_MOBILE"
            ConnectivityManager.TYPE_WIFI -> "TYPE_WIFI"
            ConnectivityManager.TYPE_WIMAX -> "TYPE_WIMAX"
            else -> "unknown"
        }

    }

    /**
     * Start the mail monitoring service.
     */
    private fun startMailService(context: Context) {
        // launchMailService lets restartAction through even when alerts are disabled, so this
        // start ignores the alerts preference.
        val serviceIntent = Intent(context, MailAppService::class.java)
        serviceIntent.action = AppConfig.restartAction

        ServiceLauncher.launchMailService(context, serviceIntent)
    }

    /**
     * If WearAppSendService is not running, stopService returns false and nothing else happens.
     */
    private fun stopWearService(context: Context) {
        val intent = Intent(context, WearAppSendService::class.java)
        context.stopService(intent)
    }

    /**
     * onReceive runs on the main thread, so the backup export runs on a separate thread. The
     * thread is not joined, so onReceive returns before the export and broadcast finish.
     */
    private fun postBroadcastOnThread(context: Context) {
        val thread = Thread { ServiceLauncher.sendBroadcastAsync(context) }
        thread.start()
    }

    /**
     * Forwards a level only when it differs from the last forwarded one. Example: readings of 80,
     * 80 and 79 arrive in turn. The first 80 is sent because lastBatteryLevel starts at -1, the
     * second 80 is skipped, and 79 is sent.
     */
    @Synchronized
    private fun handleBatteryChanged(context: Context, intent: Intent) {
        try {
            val level = BatteryLevel.level(intent)

            if (level != ServiceLauncher.lastBatteryLevel) {
                // The level is stored before the launch. If the launch throws, this level still
                // counts as sent and is not retried.
                ServiceLauncher.lastBatteryLevel = level

                // MailAppService receives the new level as an int extra under
                // AppConfig.batteryLevelExtra.
                val batteryIntent = Intent()
                batteryIntent.putExtra(AppConfig.batteryLevelExtra, level)
                batteryIntent.action = AppConfig.batteryAction
                batteryIntent.component = ComponentName(context, MailAppService::class.java)

                ServiceLauncher.launchMailService(context, batteryIntent)
            }
        } catch (ie: Exception) {
            // Any failure is printed and dropped, so a battery event can never crash the receiver.
            ie.printStackTrace()
        }

    }

    /**
     * Start the main service and the Environment Service.
     */
    private fun restartServices(context: Context) {
        // restartServicesAction is not restartAction, so launchMailService skips this start when
        // alerts are disabled. launchEnvService then applies its own two preference checks.
        val intent = Intent()
        intent.action = AppConfig.restartServicesAction
        intent.component = ComponentName(context, MailAppService::class.java)

        ServiceLauncher.launchMailService(context, intent)
        ServiceLauncher.launchEnvService(context)
    }

    /**
     * When the connectivity between this device and the Internet changes
     * we can use that event to work take action.
     */
    private fun handleConnectivityChange(context: Context) {
        Logger.d(ServiceLauncher.getTag(), "Connectivity change")

        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Uses the deprecated NetworkInfo API. A null value means there is no default network.
        val activeNetworkInfo = connectivityManager.activeNetworkInfo

        // Syncs only when the network is connected or connecting. Losing the network or a half-up
        // network is only logged.
        if (activeNetworkInfo == null) {
            Logger.i(ServiceLauncher.getTag(), "No network")
        } else if (!activeNetworkInfo.isConnectedOrConnecting) {
            Logger.i(ServiceLauncher.getTag(), "Network not connected or connecting")
        } else {
            // Network is back: trigger a sync.
            triggerSync(context)

            Logger.i(ServiceLauncher.getTag(), "Network gained: " + describeNetworkType(activeNetworkInfo.type))
        }
    }

    /**
     * Open the account screen for the given account.
     */
    private fun startAccountActivity(context: Context, id: Int, basePackage: String?) {
        // Any exception from ViewFactory or startActivity is printed and dropped, so a bad account
        // id or missing screen does not crash onReceive.
        try {
            val intent = ViewFactory.createAccountIntent(
                context = context,
                accountIndex = id,
                owner = basePackage,
                extra = -1,
                flag = false
            )

            context.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * run a sync.
     */
    private fun triggerSync(context: Context) {
        // Screen-on, Doze exit, network gain and syncAction all funnel into this one intent, and
        // launchMailService suppresses it when alerts are disabled.
        val intent = Intent()
        intent.action = AppConfig.syncAction
        intent.component = ComponentName(context, MailAppService::class.java)

        ServiceLauncher.launchMailService(context, intent)
    }

    /**
     * Handle the heartbeat by starting the mail service.
     */
    private fun handleHeartbeat(context: Context) {
        // Uses startServiceCompat, not launchMailService. The heartbeat therefore ignores the
        // alerts preference and gets no WorkManager fallback.
        startServiceCompat(context)
    }

    /**
     * Log the power state of the device and trigger a sync
     * when the device is not in idle mode.
     */
    private fun handleDeviceIdle(context: Context) {
        // Apart from the final sync, every check in this method only writes log lines. Here tag is
        // ServiceLauncher's private tag, the fully qualified class name.
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val deviceIdle = powerManager.isDeviceIdleMode

        if (deviceIdle) {
            Logger.w(tag, "Warning: Device in power saving mode - cpu and network access restrictions in force")
        }

        if (!powerManager.isIgnoringBatteryOptimizations(context.packageName)) {
            Logger.w(tag, "Warning: App optimized: Device Settings -> Battery and Optimizations -> Menu -> Apps [Optimizing the app blocks email notifications unless the app is opened regularly]")
        }

        if (!powerManager.isInteractive) {
            Logger.i(tag, "Device not actively being used")
        }

        if (powerManager.isPowerSaveMode) {
            Logger.i(tag, "Device saving power in the pre-doze mode stand-by")
        }

        if (!powerManager.isWakeLockLevelSupported(PowerManager.PARTIAL_WAKE_LOCK)) {
            Logger.i(tag, "Partial wakelocks not supported")
        }

        // A sync is sent only when the device has just left idle mode. Entering idle only produces
        // the warning above.
        if (!deviceIdle) {
            triggerSync(context)
        }
    }

    /**
     * The incoming intent must carry extras, or extras!! throws a NullPointerException out of
     * onReceive. All extras are copied to MailAppService unchanged.
     */
    private fun handlePlayIntent(context: Context, intent: Intent) {
        val playIntent = Intent()
        val extras = intent.extras
        playIntent.putExtras(extras!!)
        playIntent.action = AppConfig.playAction
        playIntent.component = ComponentName(context, MailAppService::class.java)

        ServiceLauncher.launchMailService(context, playIntent)
    }

    /**
     * Sends stopPlayAction, while handleStopPlayback sends stopPlaybackAction. Neither copies
     * extras.
     */
    private fun handleStopPlay(context: Context) {
        val stopPlayIntent = Intent()
        stopPlayIntent.action = AppConfig.stopPlayAction
        stopPlayIntent.component = ComponentName(context, MailAppService::class.java)

        ServiceLauncher.launchMailService(context, stopPlayIntent)
    }

    private fun handleStopPlayback(context: Context) {
        val stopPlayBackIntent = Intent()
        stopPlayBackIntent.action = AppConfig.stopPlaybackAction
        stopPlayBackIntent.component = ComponentName(context, MailAppService::class.java)

        ServiceLauncher.launchMailService(context, stopPlayBackIntent)
    }

    private fun handleFetchIntent(context: Context) {
        val fetchIntent = Intent()
        fetchIntent.action = AppConfig.fetchAction
        fetchIntent.component = ComponentName(context, MailAppService::class.java)

        ServiceLauncher.launchMailService(context, fetchIntent)
    }

    /**
     * Same rule as handlePlayIntent: an intent without extras throws a NullPointerException. All
     * extras are passed on with repeatNotificationAction.
     */
    private fun handleRepeatNotification(context: Context, intent: Intent) {
        val repeatIntent = Intent()
        val extras = intent.extras
        repeatIntent.putExtras(extras!!)
        repeatIntent.action = AppConfig.repeatNotificationAction
        repeatIntent.component = ComponentName(context, MailAppService::class.java)

        ServiceLauncher.launchMailService(context, repeatIntent)
    }


    /**
     * Forward to the service a copy of this intent.
     */
    private fun forwardIntent(context: Context, intent: Intent) {
        // Forward the intent
        val notificationClickedIntent = Intent(context, MailAppService::class.java)
        // Keeps the incoming action, so MailAppService receives forwardAction itself.
        // putExtras(intent) copies only the extras, not the data or categories.
        notificationClickedIntent.action = intent.action
        notificationClickedIntent.putExtras(intent)

        ServiceLauncher.launchMailService(context, notificationClickedIntent)
    }

    /**
     * The screen turned on: trigger a sync.
     */
    private fun handleScreenOn(context: Context) {
        // Only screen-on has a handler; ACTION_SCREEN_OFF reaches the else branch in onReceive.
        Logger.i(tag, "Device screen turned ON")
        triggerSync(context)
    }

    /**
     * Start MailAppService: through a foreground PendingIntent on
     * Android 8 and newer, otherwise directly.
     */
    private fun startServiceCompat(context: Context) {
        // Requests a foreground start, so MailAppService has to call startForeground shortly after
        // it starts.
        val serviceIntent = Intent()
        serviceIntent.action = AppConfig.startServiceAction
        serviceIntent.component = ComponentName(context, MailAppService::class.java)

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // requestCode 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent slot for this
                // component and action. send() starts the service at once.
                PendingIntent.getForegroundService(
                    context, 0,
                    serviceIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                    .send()
            } else {
                // Before Android 8 there are no foreground-start rules, so a plain startService is
                // enough.
                context.startService(serviceIntent)
            }
        } catch (e: Exception) {
            // Startup troubleshooting aide.
            Log.e("MailAppService", "Failed to start service: ${e.message}", e)
        }
    }

    /**
     * Starts the environment service specifically, if it's enabled.
     */
    private fun startEnvService(context: Context) {
        ServiceLauncher.launchEnvService(context)
    }

    /**
     * Forwards the scheduled scan request to MailAppService, which sets the next scan alarm and
     * scans: the fired alarm's PendingIntent still exists, so the scan's end would set none.
     */
    private fun handleScheduledScan(context: Context) {
        Logger.i(tag, "Scheduled scan")

        // scheduledScanAction is translated into actionRescheduleAlarms, and no extras from the
        // alarm intent are carried over.
        val scanIntent = Intent()
        scanIntent.action = AppConfig.actionRescheduleAlarms
        scanIntent.component = ComponentName(context, MailAppService::class.java)

        ServiceLauncher.launchMailService(context, scanIntent)
    }

    /**
     * Restart the mail service, then stop the environment and wear services.
     */
    private fun restartMailService(context: Context) {
        // Order matters: the mail service restart goes out first, with restartAction, so it
        // ignores the alerts preference. The environment and wear services are stopped only after
        // that request has been made.
        this.startMailService(context)
        ServiceLauncher.shutdownEnvService(context)
        this.stopWearService(context)
    }

    /**
     * Tell MailAppService that the app package was replaced.
     */
    private fun handlePackageReplaced(context: Context) {
        // Both ACTION_MY_PACKAGE_REPLACED and AppConfig.packageReplacedAction end up here.
        val intent = Intent()
        intent.action = AppConfig.packageReplacedAction
        intent.component = ComponentName(context, MailAppService::class.java)

        ServiceLauncher.launchMailService(context, intent)
    }

    /**
     * Import the exported file and clean up profiles on a background thread.
     */
    private fun scanStorageInBackground(context: Context) {
        // Runs on its own unjoined thread; see cleanUpProfileFiles for the work and its rules.
        val thread = Thread { ServiceLauncher.cleanUpProfileFiles(context) }
        thread.start()
    }

    /**
     * Each intent may trigger its own action. Look for it and service it.
     */
    override fun onReceive(context: Context, intent: Intent) { // Extract the Action
        // No action, no deal.
        val action = intent.action
        Log.d(ServiceLauncher.getTag(), "onReceive: action is =" + action)
        // An intent without an action is logged and ignored, so none of the branches below can
        // receive a null action.
        if (action == null) {
            Log.w(ServiceLauncher.getTag(), "MailAppServiceStarter(): action null")
            return
        }

        // Unless this packet is one of the INTENT_BATTERY_CHANGED packets
        // log it out to the Android Monitor
        if (action != Intent.ACTION_BATTERY_CHANGED) {
            // Every action except ACTION_BATTERY_CHANGED, which arrives often, is logged at error
            // level.
            Log.e(ServiceLauncher.getTag(), "onReceive: get action $action")
        }

        when (action) { // Provided externally, fired only on boot.
            // All boot-style actions restart both services. The QUICKBOOT string appears twice,
            // which matches the same action both times.
            Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_REBOOT, "android.intent.action.QUICKBOOT_POWERON", "android.intent.action.QUICKBOOT_POWERON" -> {
                Log.d(ServiceLauncher.getTag(), "MailAppServiceStarter(): INTENT_BOOT")
                restartServices(context)
            }

            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                Logger.i(tag, "ACTION_PACKAGE_REPLACED: App update: Restarting mail service")
                handlePackageReplaced(context)
            }

            // Sent by MailAppEnvService's registration for Doze changes.
            PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED -> handleDeviceIdle(context)
            Intent.ACTION_SCREEN_ON -> handleScreenOn(context)
            // get the current battery level, compare it against the last time we got here.
            // if there's a change, announce it.
            Intent.ACTION_BATTERY_CHANGED -> {
                Log.d(ServiceLauncher.getTag(), "MailAppServiceStarter(): INTENT_BATTERY_CHANGED")
                this.handleBatteryChanged(context, intent)
            }
            ConnectivityManager.CONNECTIVITY_ACTION -> handleConnectivityChange(context)

            AppConfig.playAction -> {
                Log.d(ServiceLauncher.getTag(), "MailAppServiceStarter(): INTENT_PLAY")
                handlePlayIntent(context, intent)
            }

            AppConfig.stopPlayAction -> {
                Log.d(ServiceLauncher.getTag(), "MailAppServiceStarter(): INTENT_STOP_PLAY")
                handleStopPlay(context)
            }

            AppConfig.repeatNotificationAction -> {
                Log.d(ServiceLauncher.getTag(), "MailAppServiceStarter(): INTENT_REPEAT_NOTIFICATION")
                handleRepeatNotification(context, intent)
            }

            AppConfig.stopPlaybackAction -> {
                Log.d(ServiceLauncher.getTag(), "MailAppServiceStarter(): INTENT_STOP_PLAY")
                handleStopPlayback(context)
            }

            // restartMailService also stops the environment and wear services, so after this
            // action only the mail service is kept running.
            AppConfig.restartAction -> {
                this.restartMailService(context)
            }

            // Stops MailAppEnvService with stopService, which goes straight to its onDestroy. Its
            // own onStartCommand shutdown check is not used.
            AppConfig.shutdownAction -> {
                ServiceLauncher.shutdownEnvService(context)
            }

            AppConfig.packageReplacedAction -> {
                handlePackageReplaced(context)
            }

            AppConfig.syncAction -> {
                triggerSync(context)
            }

            // Alarm generated by the heart-beat task.
            AppConfig.heartbeatAction -> {
                // Fired every 15 minutes by the alarm that MailAppEnvService schedules.
                handleHeartbeat(context)
            }

            AppConfig.scheduledScanAction -> {
                handleScheduledScan(context)
            }

            AppConfig.startServiceAction -> {
                startServiceCompat(context)
            }

            AppConfig.fetchAction -> {
                handleFetchIntent(context)
            }

            // launchEnvService does nothing when either the environment or the alerts preference
            // is off.
            AppConfig.startEnvAction -> {
                startEnvService(context)
            }

            AppConfig.forwardAction -> {
                Log.d(ServiceLauncher.getTag(), "onReceive: ${AppConfig.forwardAction} being called")
                // Passes on the intent's action and extras; see forwardIntent.
                this.forwardIntent(context, intent)
            }

            AppConfig.startAccountAction -> {
                intent.apply {
                    // extras!! throws if the intent has no extras. A missing "account_id" reads as
                    // 0, and a missing "package" reads as null.
                    val id: Int = intent.extras!!.getInt("account_id")
                    val basePackage: String? = intent.extras!!.getString("package")
                    startAccountActivity(context, id, basePackage)
                }
            }

            AppConfig.postBroadcastAction -> {
                // Handled only when AppConfig.threadedDispatch is true. Otherwise the action is
                // logged as unknown and both services are restarted, as in the else branch.
                if (AppConfig.threadedDispatch) {
                    postBroadcastOnThread(context)
                } else {
                    Log.w(ServiceLauncher.getTag(), "MailAppServiceStarter(): Unknown Intent Action: $action")
                    restartServices(context)
                }
            }

            AppConfig.scanStorageAction -> {
                // Handled only when AppConfig.threadedDispatch is false. When it is true, this
                // action falls back to the unknown-action restart.
                if (!AppConfig.threadedDispatch) {
                    scanStorageInBackground(context)
                } else {
                    Log.w(ServiceLauncher.getTag(), "MailAppServiceStarter(): Unknown Intent Action: $action")
                    restartServices(context)
                }
            }

            else -> { /* unknown actions restart the services */
                // Anything unmatched restarts both services. For example, ACTION_SCREEN_OFF, which
                // MailAppEnvService registers for, lands here on every screen-off.
                Log.w(ServiceLauncher.getTag(), "MailAppServiceStarter(): Unknown Intent Action: $action")
                restartServices(context)
            }
        }

    }

    /**
     * Helpers that start and stop the mail and environment services.
     */
    companion object ServiceLauncher {
        /**
         * Uses the fully qualified class name, unlike MailAppEnvService, which uses simpleName.
         * Both getTag() and the receiver's bare tag resolve to this value.
         */
        private val tag = MailAppServiceStarter::class.java.name

        /**
         * Stop the Environment Service.
         */
        private fun shutdownEnvService(context: Context) {
            Log.e(tag, "Shutting down Env Service")
            // Logged at error level. stopService on a service that is not running returns false
            // and does nothing.
            context.stopService(Intent(context, MailAppEnvService::class.java))
        }

        /**
         * Returns a blessed Tag string to identify this class in Log files.
         */
        fun getTag() = tag

        /**
         * Returns true when alerts are disabled in the preferences.
         */
        private fun isAlertsDisabled(context: Context): Boolean {
            val prefs = PreferenceHelper.defaultPrefs(context)
            // The default is true, so alerts count as enabled until the preference is stored as
            // false.
            return !prefs.getBoolean("alerts_enabled", true)
        }


        /**
         * Returns true when the environment service is disabled in the preferences.
         */
        private fun isEnvDisabled(context: Context): Boolean {
            val prefs = PreferenceHelper.defaultPrefs(context)
            // The default is true, so a fresh install treats the environment service as enabled.
            return !prefs.getBoolean("enable_environment_service", true)
        }

        /**
         * Start the environmental service of the app, but only if the option is currently
         * set to enabled.
         */
        fun launchEnvService(context: Context) {
            val envServiceIntent = Intent(context, MailAppEnvService::class.java)
            // The action is set to the class name. MailAppEnvService.onStartCommand compares the
            // action only with shutdownAction, so this start simply reaches startForegroundCompat
            // and returns START_STICKY.
            envServiceIntent.action = getTag()

            // This service can be disabled.
            if (!isEnvDisabled(context) && !isAlertsDisabled(context)) {
                Log.i(getTag(), "Starting env service")
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // From Android 8 on, the environment service must call startForeground,
                        // which its onCreate does before anything else.
                        ContextCompat.startForegroundService(context, envServiceIntent)
                    } else {
                        context.startService(envServiceIntent)
                    }
                } catch (e: Exception) {
                    // Start failures, such as background-start refusals, are logged and dropped,
                    // and no fallback is tried.
                    Log.e(getTag(), "startEnvService failed: ${e.message}", e)
                }
            }
        }

        /**
         * Start the Mail Service, unless alerts are disabled and this is not a restart.
         */
        fun launchMailService(context: Context, intent: Intent) {
            // Example: with alerts off, syncAction is skipped and logged at 750, while
            // restartAction still goes through. With alerts on, every action goes through.
            if (!isAlertsDisabled(context) || intent.action == AppConfig.restartAction) {
                Log.i(getTag(), "Starting MailAppService")
                // Overwrites any component the caller set, so every intent reaches MailAppService
                // by package name and class name.
                intent.component = ComponentName(context.packageName, MailAppService::class.java.name)
                // Called before every start attempt with the same fixed text, whatever the action.
                MailAppService.notifySync(context, "account change")
                try {
                    // On Android 12 and later, ForegroundServiceStartNotAllowedException is an
                    // IllegalStateException and so also reaches the fallback. The work request
                    // carries only the action string, so extras such as the battery level or play
                    // data are lost on that path.
                    ContextCompat.startForegroundService(context, intent)
                } catch (e: IllegalStateException) {
                    // The system refused a start from the background: WorkManager starts it instead.
                    WorkManager.getInstance(context).enqueue(OneTimeWorkRequestBuilder<MailAppSyncWorker>()
                        .setInputData(workDataOf("action" to intent.action)).build())
                }
            } else {
                Log.e(getTag(), "Alerts are not enabled")
            }
        }

        /**
         * Last battery level sent to the mail service.
         */
        private var lastBatteryLevel = -1

        /**
         * Export a backup, then broadcast the scan-storage action.
         */
        private fun sendBroadcastAsync(context: Context) {
            try {
                // The broadcast is sent only after exportBackup returns. Any exception skips the
                // broadcast and is only printed.
                BackupManager.exportBackup(context, 6)
                val intent = Intent(AppConfig.scanStorageAction)
                context.sendBroadcast(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Performed on a background thread: import the exported file, delete it,
         * and remove a duplicate default profile.
         */
        private fun cleanUpProfileFiles(context: Context) {
            // Always clean up this payload file
            val filePath = Environment.getExternalStorageDirectory().absolutePath + "/" + AppConfig.exportFileName
            // Reads the file at a fixed path in the root of external storage, named by
            // AppConfig.exportFileName.
            val uri = Uri.fromFile(File(filePath))
            // Nothing in this method catches exceptions, so if the import throws, the thread ends
            // before the delete below runs.
            BackupManager.importBackup(context, uri)
            // delete() returns false when the file does not exist; the result is only logged.
            val success: Boolean = File(filePath).delete()
            Logger.d(tag, "Existing file deleted? $success")

            val resolver = context.contentResolver

            // Check if both entries exist
            resolver.query(
                AlertDatabase.profileTableUri,
                null,
                "name=?",
                arrayOf("Default"),
                null
            ).use { defaultCursor ->
                if (defaultCursor != null && defaultCursor.count == 2) {
                    // Acts only when exactly two rows are named "Default"; one or three or more
                    // rows leave everything unchanged. With a null sortOrder, which row comes
                    // first depends on the provider's default order.
                    defaultCursor.moveToFirst()

                    // Get the ROW id.
                    val newDefaultId = defaultCursor.getInt(defaultCursor.getColumnIndexOrThrow("_id"))
                    // Deletes the first "Default" row by its _id.
                    val result = resolver.delete(
                        AlertDatabase.profileTableUri,
                        "_id=?",
                        arrayOf("$newDefaultId")
                    )

                    // A delete that does not remove exactly one row is logged, and the method
                    // still goes on to set the new default.
                    if (result != 1) {
                        Log.e(tag, "Delete failed: $newDefaultId")
                    }

                    // Set a new default
                    defaultCursor.moveToNext()

                    // The cursor still holds the rows it read before the delete, so moving to the
                    // second row works. That row's _id becomes active_profile_id.
                    val defaultId = defaultCursor.getInt(defaultCursor.getColumnIndexOrThrow("_id"))
                    PreferenceHelper.defaultPrefs(context).edit().putInt("active_profile_id", defaultId).apply()
                }
            }
        }

    }
}
