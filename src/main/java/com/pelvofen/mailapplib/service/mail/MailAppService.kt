/*
 * Runs an Android background service that handles each start request in order: it keeps itself in
 * the foreground, then applies the gas, license, snooze, paid-version and platform gates, and then
 * maps the intent action to account scans, battery and traffic checks, playback control, repeat
 * alerts, SMS sending or purging of old notification rows. Long work goes to plain threads that
 * call companion helpers, and components report back through listeners that post message 16 to one
 * static ShutdownHandler. That handler stops the service only when nothing is bound, playing,
 * repeating, scanning or sending, and it reaches the service through a weak reference set in
 * onCreate and cleared in onDestroy. onCreate must build the account scanner, battery checker,
 * player and repeat dispatcher before onStartCommand uses them. Once past its component and gas
 * checks, onStartCommand releases one count of a shared, reference-counted wake lock that
 * acquireWakeLock takes.
 */
package com.pelvofen.mailapplib.service.mail

import android.Manifest
import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.database.Cursor
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import app.alerts.AlertDatabase
import app.backup.AppConfig
import app.backup.BackupManager
import app.backup.BaseApplication
import app.backup.DrawableIds
import app.backup.OptionLabels
import iap.VersionChecker
import app.backup.StringIds
import app.backup.ViewFactory
import app.email.scan.AccountScanner
import com.google.android.vending.licensing.LicenseCheckerCallback
import logging.Logger
import app.notify.ActiveProfileTracker
import app.notify.NotificationHelper
import app.prefs.PreferenceHelper
import app.spam.GasTank
import app.spam.SnoozeChecker
import com.pelvofen.mailapplib.service.BatteryAlertChecker
import com.pelvofen.mailapplib.service.NetworkUsageMonitor
import com.pelvofen.mailapplib.service.NotificationDispatcher
import com.pelvofen.mailapplib.service.Player
import com.pelvofen.mailapplib.service.SmsManager
import com.pelvofen.mailapplib.toq.ToqManager
import java.lang.ref.WeakReference

class MailAppService : Service() {

    // Private State
    private var boundCount = 0
    /**
     * Holds the last start id given to onStartCommand, which is only used for logging in
     * onDestroy.
     */
    private var startId = 0
    /**
     * Built by startForegroundNotification; onStartCommand reuses it to call startForeground
     * again, and a null value there means a new one must be built.
     */
    private var notification: Notification? = null
    /**
     * Set in onCreate after the gas check, so it stays null if onCreate returns early;
     * ForegroundCallback and shouldPurge dereference it with !!.
     */
    private var prefs: SharedPreferences? = null
    /**
     * Stays null until onCreate passes the gas and paid-version gates; onStartCommand stops the
     * service while this, batteryScanner or player is still null.
     */
    private var accountManager: AccountScanner? = null
    private var batteryScanner: BatteryAlertChecker? = null
    /**
     * Comes from Player.getInstance; onBind returns its binder only once it is set, and
     * canShutdown refuses to stop while it is active.
     */
    private var player: Player? = null
    /**
     * Comes from NotificationDispatcher.getOrCreate; pending repeats block shutdown, and
     * stopPlayer and shutdownService clear them.
     */
    private var repeatNotifier: NotificationDispatcher? = null
    /**
     * Started with the no-op callback, so profile events reach nothing in this service; onDestroy
     * stops it.
     */
    private var statusChecker: ActiveProfileTracker? = null
    /**
     * Each listener is created once per service, so the scanner, checker and player are handed
     * these exact instances.
     */
    private val accountListener = AccountScanListener()
    private val batteryListener = BatteryScanListener()
    private val foregroundCallback = ForegroundCallback()
    private val noOpCallback = NoOpCallback()

    /**
     * sendSms replaces this for each send while holding smsLock; canShutdown polls isProcessing on
     * whichever instance is current.
     */
    private var smsManager = SmsManager()

    // Inner callback classes
    private inner class LicenseCallback : LicenseCheckerCallback {
        override fun onApplicationError(errorCode: Int) {
            Logger.notice(logTag, "app error")
        }

        override fun onLicenseDenied(reason: Int, responseCode: Int, signedData: String?) {
            Logger.notice(logTag, "not allowed: stopping")
            stopSelf()
        }

        override fun onLicenseAllowed(reason: Int, responseCode: Int, signedData: String?) {
            // nothing to do
        }
    }

    private val licenseCallback = LicenseCallback()
    
    /**
     * Gives ActiveProfileTracker a callback that ignores both profile events.
     */
    private class NoOpCallback : ActiveProfileTracker.ProfileCallback {
        override fun onProfileDataChanged() {
            // nothing to do
        }

        override fun onActiveProfileChanged() {
            // nothing to do
        }
    }

    /**
     * Reacts to player state: the start of playback may promote the service to the foreground, and
     * the end of playback posts a shutdown check.
     */
    private inner class ForegroundCallback : Player.PlaybackListener {
        override fun onPlaybackChanged(isPlaying: Boolean) {
            if (isPlaying) {
                // Go to the foreground while playing on pre-O devices when tray notifications are off
                if (!prefs!!.getBoolean("show_system_tray_notifications", true) &&
                    Build.VERSION.SDK_INT < 26
                ) {
                    // This runs only below API 26 with tray notifications off, and it uses id 33,
                    // which is separate from the id 1 that startForegroundNotification uses.
                    val ongoing = buildNotification()
                    startForeground(33, ongoing)
                }
            } else {
                // Stopping playback may leave the service idle, so the handler checks again
                // whether it can stop.
                shutdownHandler.sendEmptyMessage(16)
            }
        }
    }

    private inner class AccountScanListener : AccountScanner.ScanListener {
        /**
         * Any account status change posts a shutdown check, and the handler decides whether a scan
         * still keeps the service alive.
         */
        override fun onAccountChanged(status: Int) {
            shutdownHandler.sendEmptyMessage(16)
        }
    }

    private inner class BatteryScanListener : BatteryAlertChecker.BatteryListener {
        /**
         * The end of a battery check is a point where the service may have become idle, so it asks
         * the handler to check.
         */
        override fun onCheckFinished() {
            shutdownHandler.sendEmptyMessage(16)
        }
    }

    /**
     * Runs the purge on a new thread because it walks a content provider cursor and deletes rows
     * one at a time.
     */
    private fun purgeOldData() {
        Thread { purgeOldMessages(this@MailAppService) }.start()
    }

    /**
     * Sends on a new thread; sendSms handles concurrent sends one after another on smsLock.
     */
    private fun sendSmsInBackground(number: String?, text: String?) {
        Thread { sendSms(this@MailAppService, number, text) }.start()
    }

    /**
     * Logs a notice when the platform check fails; onStartCommand then returns START_NOT_STICKY
     * without calling stopSelf.
     */
    private fun isAppVersionSupported(): Boolean {
        val supported = isAndroidSupported()
        if (!supported) {
            Logger.notice(logTag, "App too old for android version please upgrade  from GooglePlay")
        }
        return supported
    }

    /**
     * Returns false only when gas is enabled, the app is not unlocked and the tank level is zero
     * or less; otherwise it returns true, and in the gated case it also starts a refill and expiry
     * pass on a new thread. Example: with gas enabled, the app locked and a level of 5, it returns
     * true and starts manageGas; with a level of 0 it returns false and starts no thread.
     */
    @Synchronized
    private fun ensureGasAvailable(): Boolean {
        val pm = VersionChecker(applicationContext)
        val gasTank = GasTank(applicationContext)
        if (AppConfig.gasEnabled && !pm.isUnlocked()) {
            if (gasTank.gasLevel() <= 0) {
                Logger.warn(logTag, "App gas tank is empty")
                return false
            }
            Thread { manageGas(gasTank, this@MailAppService) }.start()
        }
        return true
    }

    /**
     * Check if this is a debuggable build. License checks are skipped for such builds.
     */
    private fun isDebuggable(): Boolean {
        val appInfo = applicationContext.applicationInfo
        // Masks the application flags with FLAG_DEBUGGABLE; any nonzero result counts as a
        // debuggable build.
        return (appInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }

    /**
     * Returns true at most once per stored timestamp. The first call only records the time, and a
     * later call returns true and resets the time once more than 86,400,000 ms (24 hours) have
     * passed. Example: with a stored value of 1,000 and now at 86,401,001, the difference is
     * 86,400,001, so it purges; a difference of exactly 86,400,000 does not.
     */
    private fun shouldPurge(): Boolean {
        try {
            val lastPurgeTime = prefs!!.getLong("purge_time", 0)
            // Zero is the default for a missing key, so a fresh install starts the clock instead
            // of purging at once.
            if (lastPurgeTime == 0L) {
                prefs!!.edit().putLong("purge_time", System.currentTimeMillis()).apply()
                return false
            }
            val now = System.currentTimeMillis()
            val diff = now - lastPurgeTime
            if (diff > 86400000L) {
                prefs!!.edit().putLong("purge_time", System.currentTimeMillis()).apply()
                return true
            }
        } catch (e: Exception) {
            // Any failure, including a NullPointerException from a null prefs, is printed and
            // counts as no purge.
            e.printStackTrace()
        }
        return false
    }

    /**
     * Halts playback only when the player says it should stop and it is not paused. It then clears
     * queued repeat alerts and posts a shutdown check, and it logs errors so the start request can
     * go on.
     */
    private fun stopPlayer() {
        Log.i(logTag, "Shutting down player")
        try {
            if (player!!.shouldStop(false) && !player!!.isPaused) {
                player!!.halt()
            }
            if (repeatNotifier!!.hasPendingRepeats()) {
                repeatNotifier!!.clearRepeats()
            }
            shutdownHandler.sendEmptyMessage(16)
        } catch (e: Exception) {
            Logger.error(logTag, "Error stopping play: " + e.message)
        }
    }

    /**
     * Does not stop the service directly: it clears repeats and leaves it to ShutdownHandler to
     * stop the service only when every other activity is idle.
     */
    private fun shutdownService() {
        Log.i(logTag, "Shutting down service")
        if (repeatNotifier!!.hasPendingRepeats()) {
            repeatNotifier!!.clearRepeats()
        }
        shutdownHandler.sendEmptyMessage(16)
    }

    /**
     * After a reboot this clears the scanner's alarms; onStartCommand then sets a full scan for
     * the same request.
     */
    private fun onSystemBoot() {
        Log.i(logTag, "system boot -- resetting session")
        Log.i(logTag, "system boot -- resetting account manager")
        accountManager!!.clearAlarms()
    }

    /**
     * Maintain the foreground service notification.
     * Always show a notification to keep the service running.
     */
    private fun startForegroundNotification() {
        // Below API 26 nothing is built or started here, so notification stays null and this
        // method does not put the service in the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            var notificationCreated = false

            // Try to create via NotificationHelper with proper error handling
            try {
                // The helper-built monitor notification is tried first; a null return falls
                // through to the fallbacks in the same way as an exception.
                val notif = NotificationHelper.buildMonitorNotification(applicationContext)
                if (notif != null) {
                    notification = notif
                    notificationCreated = true
                }
            } catch (e: Exception) {
                Log.e(logTag, "NotificationChannelHelper.create() failed: " + e.message, e)
            }

            // If that failed, try a fallback notification
            if (!notificationCreated) {
                try {
                    val channelId = AppConfig.foregroundChannelId
                    // The second choice is a minimal ongoing notification on the configured
                    // foreground channel id.
                    notification = NotificationCompat.Builder(applicationContext, channelId)
                        .setContentTitle(applicationContext.getString(StringIds.app_name))
                        .setContentText("MailApp service running")
                        .setSmallIcon(DrawableIds.ic_launcher_small_icon)
                        .setPriority(NotificationCompat.PRIORITY_MIN)
                        .setOngoing(true)
                        .build()
                    notificationCreated = true
                    Log.w(logTag, "Using fallback notification for foreground service")
                } catch (e: Exception) {
                    Log.e(logTag, "Failed to create fallback notification: " + e.message, e)
                }
            }

            // Last resort: use minimal default notification
            if (!notificationCreated) {
                try {
                    // The last choice uses a fixed channel id; an exception here is wrapped and
                    // rethrown, and onCreate catches it as a failed foreground start.
                    notification = NotificationCompat.Builder(applicationContext, "mailapp_foreground_default")
                        .setContentTitle("MailApp")
                        .setContentText("Service active")
                        .setSmallIcon(android.R.drawable.ic_dialog_info)
                        .setPriority(NotificationCompat.PRIORITY_LOW)
                        .build()
                    Log.w(logTag, "Using minimal fallback notification")
                } catch (e: Exception) {
                    Log.e(logTag, "Failed to create minimal notification: " + e.message, e)
                    throw RuntimeException("Cannot create notification for foreground service", e)
                }
            }

            // Start foreground service with the notification
            val notif = notification ?: throw RuntimeException("Notification is null - cannot start foreground")
            try {
                // From API 29 the call passes the foreground service type from AppConfig; earlier
                // versions use the two-argument call. Both use id 1.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(1, notif, AppConfig.foregroundServiceType)
                    Log.i(logTag, "startForeground() called with service type=" + AppConfig.foregroundServiceType)
                } else {
                    startForeground(1, notif)
                    Log.i(logTag, "startForeground() called without service type")
                }
            } catch (e: Exception) {
                Log.e(logTag, "CRITICAL: startForeground() failed: " + e.message, e)
                // The exception is rethrown so onCreate leaves foregroundStarted false and stops
                // the service.
                throw e
            }
        }
    }

    /**
     * Builds the ongoing notification that ForegroundCallback uses before API 26. Its icon comes
     * from a stored preference index mapped through OptionLabels, and tapping it broadcasts the
     * stop-play action to MailAppServiceStarter.
     */
    private fun buildNotification(): Notification {
        val builder = NotificationCompat.Builder(applicationContext)
        // When nothing is stored, the index defaults to DrawableIds.ic_launcher, which iconResIdAt
        // then maps to an icon.
        val notIconId = PreferenceHelper.getPreferences(applicationContext).getInt("not_icon_id", DrawableIds.ic_launcher)
        builder.setSmallIcon(OptionLabels.iconResIdAt(notIconId))
        val text = applicationContext.resources.getString(StringIds.app_name)
        builder.setContentTitle(text)
        val string = applicationContext.resources.getString(StringIds.notification_ongoing)
        builder.setContentText(string)
        builder.setWhen(System.currentTimeMillis())
        val actionIntent = Intent(applicationContext, MailAppServiceStarter::class.java)
        actionIntent.setComponent(
            ComponentName(
                applicationContext,
                MailAppServiceStarter::class.java
            )
        )
        // This is the same action string that onStartCommand maps to stopPlayer.
        actionIntent.setAction(AppConfig.actionStopPlay)
        val flags = 67108864
        // The request code is fixed at 0, so every build produces a PendingIntent with the same
        // identity.
        val pending = PendingIntent.getBroadcast(applicationContext, 0, actionIntent, flags)
        builder.setContentIntent(pending)
        return builder.build()
    }

    /**
     * A missing extras bundle is ignored; otherwise the repeat is handed to the dispatcher on a
     * new thread.
     */
    private fun handleRepeatingSound(extras: Bundle?) {
        Log.i(logTag, "Handling repeating sound")
        if (extras == null) {
            return
        }
        val repeatThread = Thread { startRepeatAlert(this@MailAppService, extras) }
        repeatThread.start()
    }

    /**
     * Created once in the companion, so it is bound to the looper of whichever thread initialises
     * the companion, and Looper.myLooper()!! throws if that thread has none. It holds only a weak
     * reference to the current service.
     */
    private class ShutdownHandler : Handler(Looper.myLooper()!!) {
        // Weak reference to avoid leaking the service
        private var serviceRef: WeakReference<MailAppService?>? = null

        /**
         * Check to see if the service can be shutdown
         *
         * @return true if can be shutdown false if not
         */
        private fun canShutdown(): Boolean {
            // A cleared or null reference means the service is gone or has been unlinked by
            // onDestroy, so the message is ignored.
            val service = serviceRef!!.get()
            if (service == null) {
                Log.i(logTag, "service null -- stray signal")
                return false
            }
            // Any bound client keeps the service alive; onBind raises boundCount and onUnbind
            // lowers it.
            if (service.boundCount > 0) {
                Log.i(logTag, "Cannot shutdown -- service bound")
                return false
            }
            // The checks run in order, and the first busy component ends the test with its own log
            // line.
            if (service.player!!.isActive) {
                Log.i(logTag, "Cannot shutdown -- player active")
                return false
            }
            if (service.repeatNotifier!!.hasPendingRepeatsSafely()) {
                Log.i(logTag, "Cannot shutdown -- repeat notifications active")
                return false
            }
            if (service.accountManager!!.isScanning()) {
                Log.i(logTag, "Cannot shutdown -- account scan")
                return false
            }
            if (service.batteryScanner!!.isChecking()) {
                Log.i(logTag, "Cannot shutdown -- battery scan")
                return false
            }
            if (service.smsManager!!.isProcessing()) {
                Log.i(logTag, "Cannot shutdown -- sms scan")
                return false
            }
            // This reads a static flag of NetworkUsageMonitor rather than a field of this service.
            if (NetworkUsageMonitor.isScanning) {
                Log.i(logTag, "Cannot shutdown -- data scan")
                return false
            }
            if (service.repeatNotifier!!.hasPendingRepeats()) {
                Log.i(logTag, "Cannot shutdown -- data scan")
                return false
            }
            // This is reached only when every check above finds nothing busy.
            Log.i(logTag, "Scan complete")
            return true
        }

        /**
         * Stop the service if no other work is pending
         */
        private fun shutdownIfIdle() {
            if (canShutdown()) {
                val service = serviceRef!!.get()
                // Removes the notification and leaves the foreground before asking the service to
                // stop.
                service!!.stopForeground(true)
                service.stopSelf()
            }
        }

        /**
         * Set the service to be shutdown later
         *
         * @param service service to stop
         */
        fun setService(service: MailAppService?) {
            // Called with this in onCreate and with null in onDestroy, so a late message finds no
            // service.
            serviceRef = WeakReference(service)
        }

        public override fun handleMessage(msg: Message) {
            // Only message 16 triggers a check, and every listener and helper in the service posts
            // that value.
            if (msg.what == 16) {
                shutdownIfIdle()
            } else {
                Log.i(logTag, "bad message: " + msg)
            }
            super.handleMessage(msg)
        }
    }

    /**
     * Returns the player's binder and counts the client only when onCreate got far enough to set
     * player; otherwise it returns null and counts nothing.
     */
    override fun onBind(intent: Intent): IBinder? {
        try {
            if (player != null) {
                // The client is counted only when a binder is returned, which matches the
                // decrement in onUnbind.
                boundCount++
                return player!!.binder
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * The order matters: the foreground start comes first, then the gas gate, prefs, profile
     * tracking, the handler link, the paid-version gate and last the components that
     * onStartCommand needs. Any early return leaves the later fields null, and onStartCommand
     * detects that.
     */
    public override fun onCreate() {
        // Start foreground immediately in onCreate
        // This satisfies the system requirement within 5 seconds
        // Wrap in try-catch to prevent crashes during service initialization
        var foregroundStarted = false
        try {
            startForegroundNotification()
            foregroundStarted = true
        } catch (e: Exception) {
            Log.e(logTag, "Failed to start foreground immediately: ", e)
        }

        // On Android O+, if we failed to start foreground, we should stop the service
        // because startForegroundService() promised we'd call startForeground() within 5 seconds
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !foregroundStarted) {
            Log.e(logTag, "CRITICAL: Cannot start foreground service - stopping self")
            // super.onCreate runs before stopSelf on this path too, so the base class is set up
            // even when the service gives up.
            super.onCreate()
            stopSelf()
            return
        }

        super.onCreate()
        Log.i(logTag, "onCreate - foreground service started")
        // check if there is any gas left.
        val abort = !ensureGasAvailable()
        if (abort) {
            // not enough gas.  Abort
            stopSelf()
            return
        }

        // Initialize shared resources
        prefs = PreferenceHelper.getPreferences(applicationContext)

        // Initialize status checker and listen for active profile changes
        statusChecker = ActiveProfileTracker(applicationContext)
        statusChecker!!.start(noOpCallback)

        // Links the static handler to this instance before any listener below is created and can
        // post a shutdown check.
        shutdownHandler.setService(this)
        // A lite build stops itself when the paid package is installed, and onStartCommand repeats
        // this test on every start.
        if (AppConfig.liteVersion && AppConfig.checkPaidInstalled) {
            if (ViewFactory.isInstalled(applicationContext, AppConfig.paidPackage)) {
                // paid version present, stop now
                stopSelf()
                return
            }
        }

        // Create and start the account manager
        accountManager = AccountScanner(applicationContext, accountListener)
        accountManager!!.start()
        batteryScanner = BatteryAlertChecker(applicationContext, batteryListener)
        batteryScanner!!.startMonitoring(applicationContext)
        player = Player.getInstance(applicationContext)
        player!!.setCallback(foregroundCallback)
        // The permission is checked at run time, and listenForPhoneState is skipped when
        // READ_PHONE_STATE is not granted.
        if (ContextCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.READ_PHONE_STATE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            player!!.listenForPhoneState()
        }
        repeatNotifier = NotificationDispatcher.getOrCreate(applicationContext)
        // This is null only when prefs is null. A missing key gives -1, so only a stored 0 starts
        // the ToqManager connection.
        val accessory = if (prefs != null) prefs!!.getInt("current_accessory", -1) else null
        if ((accessory != null) && (accessory == 0)) {
            ToqManager.getInstance(applicationContext).ensureConnected()
        }
    }

    /**
     * Messages are removed first so that a queued shutdown check cannot act on this instance
     * during teardown. Battery monitoring, stopForeground and the handler unlink are in finally,
     * so they still run if an earlier stop throws.
     */
    override fun onDestroy() {
        Log.i(logTag, "onDestroy startId: $startId")

        // CRITICAL: Clear handler messages to prevent memory leak
        shutdownHandler.removeMessages(16)
        // Passing null removes every callback and message on the shared handler, including any
        // other what value.
        shutdownHandler.removeCallbacksAndMessages(null)

        super.onDestroy()
        try {
            if (statusChecker != null) {
                statusChecker!!.stop()
            }
            if (player != null) {
                // Playback is stopped before the player's resources are released.
                player!!.stopAll()
                player!!.releaseResources()
            }
            if (accountManager != null) {
                accountManager!!.stop()
            }
            // Stop network usage monitoring to prevent resource leaks
            NetworkUsageMonitor.release()
        } finally {
            // Stop battery monitoring in finally block to ensure it's always cleaned up
            if (batteryScanner != null) {
                batteryScanner!!.stopMonitoring(applicationContext)
            }
            stopForeground(true)
            shutdownHandler.setService(null)
        }
    }

    /**
     * Handles each start in this order: it keeps the foreground, honours the shutdown action,
     * verifies the components, then checks gas, license, purge and backup, snooze, paid version
     * and platform support, and last maps the action to a full scan, a data refresh or a single
     * task. It returns START_STICKY only when it reaches the end. Gates that refuse return
     * START_NOT_STICKY, except the shutdown action, which returns the base class result.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        this.startId = startId
        Log.i(
            logTag,
            "onStartCommand action: " + (if (intent == null) null else intent.getAction()) + " startId " + startId
        )

        // Ensure we maintain foreground status
        // On Android O+, the foreground service must be maintained
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // Check if we still have a notification (service should be in foreground)
                if (notification != null) {
                    // Re-affirm foreground status
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        startForeground(
                            1,
                            notification!!,
                            AppConfig.foregroundServiceType
                        )
                    } else {
                        startForeground(1, notification!!)
                    }
                    Log.d(logTag, "Foreground service re-affirmed in onStartCommand")
                } else {
                    // No notification - something went wrong, create one
                    Log.w(logTag, "No ongoing notification in onStartCommand - creating one")
                    startForegroundNotification()
                }
            } catch (e: Exception) {
                Log.e(logTag, "Failed to maintain foreground in onStartCommand: " + e.message, e)
            }
        }

        // Shut down on request
        if (intent?.getAction() != null && intent.getAction() == AppConfig.actionShutdown) {
            // Uses ?. so the shutdown action can still stop the service when onCreate returned
            // before building the scanner; this test comes before the component check below.
            accountManager?.stopAccountThreads()
            accountManager?.cancelMonitorAlarms()

            // close the service
            stopForeground(true)
            stopSelf()
            return super.onStartCommand(intent, flags, startId)
        }

        // Ensure required components were initialized in onCreate
        if (accountManager == null || batteryScanner == null || player == null) {
            // Null components here mean onCreate returned early at the foreground start, the gas
            // gate or the paid-version gate.
            Log.e(logTag, "Service components not initialized - onCreate() may have failed. Stopping service.")
            stopSelf()
            return Service.START_NOT_STICKY
        }

        // check if there is any gas left.
        val gasLeft = ensureGasAvailable()
        // Gas is checked again on every start, and each check that passes in the gated case starts
        // another manageGas thread.
        if (!gasLeft) {
            // not enough gas.  Abort
            stopSelf()
            Log.d(logTag, "onStartCommand: false consume gas")
            return Service.START_NOT_STICKY
        }
        // The finally releases one wake lock count on every exit from this block, including each
        // early return below.
        try {
            Log.d(logTag, "onStartCommand: maybe try this")

            // Check license verification first, before any other logic
            if (!isDebuggable() && !AppConfig.liteVersion && AppConfig.licenseCheckEnabled) {
                // This runs only for non-debuggable, non-lite builds with license checks enabled,
                // and a null checker skips it. When isAccessAllowed returns false, a new check
                // starts and this request ends, so LicenseCallback stops the service if access is
                // denied.
                val lv = BaseApplication.playLicenseChecker
                if ((lv != null) && !lv.isAccessAllowed()) {
                    lv.checkAccess(licenseCallback)
                    return Service.START_NOT_STICKY
                }
            }

            Log.d(logTag, "onStartCommand: or this")

            if (shouldPurge()) {
                Logger.warn(logTag, "Purging old data")
                purgeOldData()
            }
            // The backup starts only when BackupManager reports it both enabled and due.
            if (BackupManager.isAutoBackupEnabled(applicationContext)) {
                if (BackupManager.isAutoBackupDue(applicationContext)) {
                    Logger.warn(logTag, "Doing an automatic back-up of settings")
                    BackupManager.startAutoBackup(applicationContext)
                }
            }
            ViewFactory.initialize(applicationContext)
            if ((intent != null) && (intent.getAction() != null)) {
                Logger.info(logTag, "Start with action: " + intent.getAction())
            }
            // A snoozed service skips all scanning for this request, but it is not stopped here.
            if (SnoozeChecker.isSnoozed(applicationContext)) {
                Logger.warn(logTag, "The background service has been snoozed")
                return Service.START_NOT_STICKY
            }
            if (AppConfig.liteVersion && AppConfig.checkPaidInstalled) {
                if (ViewFactory.isInstalled(applicationContext, AppConfig.paidPackage)) {
                    // paid version present, stop now
                    stopSelf()
                    Logger.notice(
                        logTag,
                        "** ABORTING LITE VERSION -- PAID VERSION HAS BEEN INSTALLED **"
                    )
                    return Service.START_NOT_STICKY
                }
            }

            // Stop if the app is too old for this Android version
            if (!isAppVersionSupported()) {
                return Service.START_NOT_STICKY
            }

            // Ensure account manager is running
            if (!accountManager!!.isRunning) {
                Logger.notice(logTag, "Trial session extended : Account manager opening")
                // Restarts the scanner if it has stopped since onCreate.
                accountManager!!.start()
            }

            // validateAccounts() - runs on background thread (every service start)
            val threadL = Thread { validateAccounts(this@MailAppService) }
            // Account health checks run on every start that gets this far, alongside the scan or
            // refresh thread started below.
            threadL.start()

            // Determine if we should do full scans or just refresh data
            var fullScan = false
            // Only the force-sync action sets forceSync, which goes to runBackgroundScan. fullScan
            // chooses between the scan thread and the thread that checks only battery and data.
            var forceSync = false
            val action = if (intent == null) null else intent.getAction()
            Log.i(logTag, "action = $action")
            // Boot completed resets alarms and then goes into the action chain below, where it
            // matches no branch and so also sets fullScan.
            if ((action != null) && (action == Intent.ACTION_BOOT_COMPLETED)) {
                onSystemBoot()
                fullScan = true
            }
            if (action != null) {
                if (action == AppConfig.actionBatteryEvent) {
                    // A value of -1, which is also the default for a missing extra, leaves the
                    // trigger level unchanged. Example: an extra of 15 sets the trigger to 15, and
                    // no extra leaves it as it was. Battery events then take the refresh-only path
                    // because fullScan stays false.
                    val triggerLevel = intent!!.getIntExtra(AppConfig.extraBatteryLevel, -1)
                    if (triggerLevel != -1) {
                        // Set the trigger battery level
                        batteryScanner!!.setTriggerLevel(triggerLevel)
                    }
                    Log.i(logTag, "Battery event handled")
                } else if (action == AppConfig.actionStopPlay) {
                    // The stop-play, repeat-sound, shutdown-service, send-SMS and refresh actions
                    // also leave fullScan false, so each of them ends with a battery and data
                    // refresh.
                    stopPlayer()
                } else if (action == AppConfig.actionRepeatSound) {
                    handleRepeatingSound(intent!!.getExtras())
                } else if (action == AppConfig.actionShutdownService) {
                    shutdownService()
                } else if (action == AppConfig.actionSendSms) {
                    Log.d(logTag, "onStartCommand: number being sent is " + intent!!.getStringExtra("number"))
                    sendSmsInBackground(intent.getStringExtra("number"), intent.getStringExtra("text"))
                } else if (action == AppConfig.actionForceSync) {
                    // Handle a forced sync
                    Log.i(logTag, "Forcing a sync")
                    Log.i(logTag, "Cancelling existing scans")
                    // Existing scans and alarms are cancelled before the forced scan starts.
                    accountManager!!.stopAccountThreads()
                    accountManager!!.cancelMonitorAlarms()
                    fullScan = true
                    forceSync = true
                } else if (action == AppConfig.actionRefreshData) {
                    // Just refresh data, don't scan
                    Log.d(logTag, "Refreshing data without scanning")
                } else if (action == AppConfig.actionRescheduleAlarms) {
                    // Rescheduling alarms is followed by a full scan.
                    accountManager!!.rescheduleAlarms()
                    fullScan = true
                } else {
                    // Any other action runs a full scan
                    fullScan = true
                }
            } else {
                // No action - default to full scan
                fullScan = true
            }

            // Run appropriate background operations
            if (fullScan) {
                // Full scan: account scans, battery and data checks
                val threadF = Thread { startAccountScans(this@MailAppService, forceSync) }
                threadF.start()
            } else {
                // Just refresh data without scanning
                val threadD = Thread { checkBatteryAndData(this@MailAppService) }
                threadD.start()
            }
            // START_STICKY asks the system to recreate the service after it is killed. That
            // restart delivers a null intent, which takes the no-action full-scan path.
            return Service.START_STICKY
        } finally {
            Log.i(logTag, "releasing wakelock")
            // Balances one acquireWakeLock count; when no lock is held it only logs.
            releaseWakeLock(applicationContext, "onStartCommand()")
        }
    }

    /**
     * Lowers the client count that canShutdown checks; returning false means onRebind is not
     * requested.
     */
    override fun onUnbind(intent: Intent): Boolean {
        boundCount--
        return false
    }

    /**
     * The state here is shared by every service instance: the wake lock and its count, the log
     * tag, the shutdown handler and the SMS lock. Worker helpers take the service as a parameter
     * so the threads started in onStartCommand can reach its components.
     */
    companion object {
        // Shared wake lock and its acquire count
        private var wakeLock: PowerManager.WakeLock? = null
        /**
         * Counts acquires minus releases for logging only; the wake lock keeps its own reference
         * count.
         */
        private var wakeCount = 0

        private val logTag: String = MailAppService::class.java.getName()

        private val shutdownHandler = ShutdownHandler()

        /**
         * Guards sendSms so that only one send at a time replaces and uses service.smsManager.
         */
        private val smsLock = Any()

        /**
         * Logs why a scan of all accounts was asked for; the starter calls it just before it
         * starts the service with that request.
         */
        fun notifySync(context: Context, reason: String) {
            Logger.info(logTag, "Sync requested by " + context.packageName + ": " + reason)
        }

        private fun isAndroidSupported(): Boolean {
            return ViewFactory.SupportChecks.isSupported
        }

        @Synchronized
        private fun getOrCreateWakeLock(context: Context): PowerManager.WakeLock {
            // The lock is created once, on first use, with a tag that includes the elapsed
            // realtime at creation. With reference counting on, every acquire needs a matching
            // release before the lock is let go.
            if (wakeLock == null) {
                val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                val name = "WakeLock:" + SystemClock.elapsedRealtime()
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, name)
                if (wakeLock != null) {
                    wakeLock!!.setReferenceCounted(true)
                }
            }
            return (wakeLock)!!
        }

        @Synchronized
        private fun releaseWakeLock(context: Context, strSource: String) {
            try {
                val wakeLock = getOrCreateWakeLock(context)
                if (wakeLock.isHeld) {
                    val wakeLock2 = getOrCreateWakeLock(context)
                    wakeLock2.release()
                    wakeCount--
                }
                Log.i(logTag, "releaseWakeLock(): id = $strSource, count = $wakeCount")
            } catch (ex: Exception) {
                Log.w(logTag, "Caught exception releasing wakelock: $wakeCount, " + ex.message)
            }
        }

        @Synchronized
        fun acquireWakeLock(context: Context, id: String) {
            val wakeLock = getOrCreateWakeLock(context)
            // Each acquire expires after 1,800,000 ms (30 minutes) even if no release comes.
            wakeLock.acquire(1800000L)
            wakeCount++
            Log.i(logTag, "acquireWakeLock(): id = $id, count = $wakeCount")
        }

        private fun sendSms(service: MailAppService, number: String?, text: String?) {
            Logger.info(logTag, "New SMS: Starting thread")
            // Sends run one at a time, each with a fresh manager, so the shutdown check watches
            // the send in progress.
            synchronized(smsLock) {
                service.smsManager = SmsManager()
                service.smsManager!!.handleMessage(service.applicationContext, number, text)
            }
            Logger.info(logTag, "New SMS: Thread complete")
        }

        /**
         * Start account scanning if accounts exist, or just run battery/data checks
         */
        private fun startAccountScans(service: MailAppService, forceSync: Boolean) {
            try {
                val context = service.applicationContext
                // The battery check and traffic update run whether or not accounts exist; only the
                // background scan needs at least one account. forceSync goes straight to
                // runBackgroundScan.
                val accountCount = AlertDatabase.AccountQueries.countAccounts(context)
                if (accountCount > 0) {
                    Log.i(logTag, "Starting account scans")
                    service.batteryScanner!!.check(context)
                    NetworkUsageMonitor.updateTrafficStatsAsync(context)
                    service.accountManager!!.runBackgroundScan(forceSync)
                } else {
                    Log.i(logTag, "No accounts configured - skipping scan")
                    // Still run battery check even without accounts
                    service.batteryScanner!!.check(context)
                    NetworkUsageMonitor.updateTrafficStatsAsync(context)
                }
            } catch (e: Exception) {
                // Errors are logged and the thread ends, with no report back to the service.
                Logger.error(logTag, "Scan initialization failed: " + e.message)
            }
        }

        private fun validateAccounts(service: MailAppService) {
            try {
                service.accountManager!!.checkHealth()
            } catch (e: Exception) {
                Logger.error(logTag, "Validation failed: " + e.message)
            }
        }

        /**
         * Used when fullScan is false: it runs the same battery check and traffic update as a scan
         * but does not touch accounts.
         */
        private fun checkBatteryAndData(service: MailAppService) {
            try {
                service.batteryScanner!!.check(service.applicationContext)
                NetworkUsageMonitor.updateTrafficStatsAsync(service.applicationContext)
            } catch (e: Exception) {
                Logger.error(logTag, "Battery/Data check failed: " + e.message)
            }
        }

        private fun purgeOldMessages(service: MailAppService) {
            // This is the age limit of 14 days in milliseconds (1,209,600,000).
            val purgeDate = 14L * 24 * 60 * 60 * 1000
            val projection = arrayOf<String?>("_id", "date", "spam_status")
            val contentResolver: ContentResolver = service.contentResolver
            val cursor: Cursor? =
                service.getContentResolver().query(AlertDatabase.notificationTableUri, projection, null, null, null)
            // use closes the cursor when the loop ends or throws, and a null cursor skips the
            // loop.
            cursor.use {
                while ((cursor != null) && cursor.moveToNext()) {
                    val spamStatus = cursor.getInt(cursor.getColumnIndex("spam_status"))
                    // Rows with spam_status 4 or 8 are never purged, whatever their age. Example:
                    // a status 0 row dated 15 days ago is deleted, while a status 4 row of the
                    // same age stays.
                    if (spamStatus != 4 && spamStatus != 8) {
                        val messageId = cursor.getString(cursor.getColumnIndex("_id"))
                        val messageDate = cursor.getLong(cursor.getColumnIndex("date"))
                        val timeSinceMessage = System.currentTimeMillis() - messageDate
                        // The age test is strict, so a row exactly 14 days old stays.
                        if (timeSinceMessage > purgeDate) {
                            val deleteCount = contentResolver.delete(
                                AlertDatabase.notificationTableUri, "_id=?",
                                arrayOf<String?>(messageId)
                            )
                            // Each delete matches one _id, so any count other than one is logged.
                            if (deleteCount != 1) {
                                Log.e(logTag, "purge of item failed: " + messageId)
                            }
                        }
                    }
                }
            }
        }

        private fun manageGas(gasTank: GasTank, service: MailAppService) {
            try {
                // When a refill is needed it adds 20 gas, or 30 when more than one account exists;
                // an expired tank is then reset after any refill. Example: one account adds 20,
                // and three accounts add 30.
                if (gasTank.needsRefill()) {
                    val accountCount =
                        AlertDatabase.AccountQueries.countAccounts(service.applicationContext)
                    var amount = 20
                    if (accountCount > 1) {
                        amount = 30
                    }
                    gasTank.addGas(amount)
                }
                if (gasTank.isExpired()) {
                    gasTank.reset()
                }
            } catch (e: Exception) {
                Logger.error(logTag, "Gas management failed: " + e.message)
            }
        }

        private fun startRepeatAlert(service: MailAppService, extras: Bundle) {
            // Runs on the thread started by handleRepeatingSound and passes the extras bundle on
            // unchanged.
            service.repeatNotifier!!.repeatNotification(extras)
        }
    }
}
