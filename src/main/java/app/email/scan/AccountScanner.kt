/*
 * Runs background scans of the account table, starting one AccountThread for each due, non-hidden
 * account on a bounded thread pool, and keeps each account's disconnect counters up to date as
 * threads finish. runBackgroundScan holds a partial wake lock and walks the table on its own
 * thread, then schedules the next alarms. Each AccountThread reports completion through the
 * handler, where counters are saved, a notification or popup may be shown and the listener is
 * told. start must run before any scan because it creates the executor and the PoolMonitor that
 * tracks threads. The monitor can request a full stop/start cycle through MonitorResetListener.
 */
package app.email.scan

import android.app.NotificationManager
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.DatabaseUtils
import android.os.Handler
import android.os.PowerManager
import android.os.SystemClock
import android.preference.PreferenceManager
import android.provider.Telephony
import android.text.TextUtils
import android.util.Log
import app.backup.AppConfig
import iap.VersionChecker
import app.backup.StringIds
import app.backup.ViewFactory
import logging.Logger
import app.alerts.AlertDatabase
import java.util.concurrent.RejectedExecutionHandler
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class AccountScanner(private val context: Context, private val listener: ScanListener) {
    /**
     * Created without a Looper argument, so it binds to the looper of the thread that constructs
     * the scanner. Completion callbacks and monitor resets are posted here, so database updates
     * and stop/start run on that thread rather than on worker threads.
     */
    private val handler: Handler = Handler()
    private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    private val alarms: ScanAlarmScheduler = ScanAlarmScheduler(context)
    private val monitorListener: PoolMonitor.ResetListener = MonitorResetListener()
    /**
     * Both this and executor are lateinit and assigned in start(). Calling checkHealth,
     * isScanning, stopAccountThreads, cancelMonitorAlarms or a scan before start() throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var monitor: PoolMonitor
    private lateinit var executor: ThreadPoolExecutor
    private var wakeLock: PowerManager.WakeLock? = null
    private var scanThread: Thread? = null
    private var started = false
    /**
     * Set when tracked threads are stopped or monitor alarms are cancelled. The next background
     * scan then rebuilds alarms from the database even if one is still pending, and clears this
     * flag.
     */
    private var rescheduleNeeded = false
    /**
     * True from the start of runBackgroundScan until its scan thread's finally block. This lets
     * isScanning report true while the table is still being walked, before any AccountThread
     * exists.
     */
    private var scanPending = false

    interface ScanListener {
        fun onAccountChanged(accountId: Int)
    }

    inner class MonitorResetListener : PoolMonitor.ResetListener {
        /**
         * Invoked by PoolMonitor.checkHealth on the monitor thread while it holds the monitor's
         * lock. Posting defers the stop/start to the handler thread.
         */
        override fun reset() {
            handler.post { resetAccounts() }
        }

        private fun resetAccounts() {
            Log.w(TAG, "reset(): account monitor has requested a reset")
            // stop() shuts down the current executor and monitor, and start() builds new ones,
            // because a ThreadPoolExecutor cannot be restarted after shutdownNow.
            stop()
            start()
        }
    }

    private inner class RejectedThreadHandler : RejectedExecutionHandler {
        /**
         * Reached when all 64 pool threads are busy. The SynchronousQueue holds no waiting tasks,
         * so a further concurrent AccountThread is refused and told to stop its account instead of
         * running.
         */
        override fun rejectedExecution(runnable: Runnable, executor: ThreadPoolExecutor) {
            Log.e(TAG, "rejectedExecution: Thread rejected")
            if (runnable is AccountThread) {
                val thread = runnable
                val accountId = thread.settings.accountId
                val desc = thread.settings.description
                Log.e(TAG, "Account thread rejected: $accountId $desc")
                thread.stopAccount()
            }
        }
    }

    /**
     * Writes values to the account row whose _id equals account. An update count of zero means the
     * row no longer exists, and that case is only logged.
     */
    private fun updateAccountValues(account: String, values: ContentValues) {
        val cr = context.contentResolver
        val uri = AlertDatabase.getAccountTableUri()
        val rows = cr.update(uri, values, "_id=?", arrayOf(account))
        if (rows <= 0) {
            Log.w(TAG, "disconnect count not updated")
        }
    }

    /**
     * Returns the _id, description, disconnects and shownDisconnects columns of one account as
     * ContentValues. It returns null when the cursor is null or empty, for example after the
     * account was deleted; use closes the cursor on both returns.
     */
    private fun queryAccount(account: String): ContentValues? {
        val cr = context.contentResolver
        val uri = AlertDatabase.getAccountTableUri()
        val cols = arrayOf("_id", "description", "disconnects", "shownDisconnects")
        val selection = "_id=?"
        val selectionArgs = arrayOf(account)
        cr.query(uri, cols, selection, selectionArgs, null).use { cursor ->
            if (cursor != null && cursor.count != 0) {
                cursor.moveToFirst()
                val values = ContentValues()
                DatabaseUtils.cursorRowToContentValues(cursor, values)
                return values
            }
            return null
        }
    }

    /**
     * Shows the disconnect notification, and possibly a popup, once the disconnect count reaches
     * three times shownDisconnects, then resets the count and raises the threshold. Example: with
     * shownDisconnects 1 the alert fires at 3 disconnects and stores 0 and 2, so the next alert
     * needs 6 more. A successful scan in scanFinished restores 0 and 1.
     */
    private fun checkDisconnects(account: String) {
        val values = queryAccount(account) ?: return
        val description = values.getAsString("description")
        var disconnects = values.getAsInteger("disconnects")
        var shownDisconnects = values.getAsInteger("shownDisconnects")
        val accountId = values.getAsInteger("_id")
        val numShown = shownDisconnects * 3
        if (disconnects >= numShown) {
            disconnects = 0
            shownDisconnects++
            showDisconnectNotification(context, description)

            // Trigger alert
            val factory = ViewFactory
            // The popup is an extra alert on top of the status notification. It appears only when
            // ViewFactory.shouldShowPopup allows it, and the arguments passed to it are fixed
            // here.
            if (factory.shouldShowPopup(context, false, true)) {
                val title = context.getString(StringIds.disconnect_notification_title)
                val textFormat = context.getString(StringIds.disconnect_notification_text)
                val text = String.format(textFormat, description)
                factory.showPopup(
                    context,
                    -1,
                    title,
                    "",
                    "",
                    text,
                    accountId,
                    "",
                    4
                )
            }
            Logger.info(TAG, "sent disconnect notification")

            // values still holds _id and description from queryAccount, so those columns are
            // written back unchanged along with the new counters.
            values.put("disconnects", disconnects)
            values.put("shownDisconnects", shownDisconnects)
            updateAccountValues(account, values)
        }
    }

    private val rSMSDefaultPackage: String?
        get() = Telephony.Sms.getDefaultSmsPackage(context)

    /**
     * True only when the platform's default SMS package is non-empty and equals
     * AppConfig.SMS_APP_PACKAGE.
     */
    private val isDefaultSMSApp: Boolean
        get() {
            var result = false
            val smsPackage = rSMSDefaultPackage
            if (!TextUtils.isEmpty(smsPackage) && smsPackage == AppConfig.SMS_APP_PACKAGE) {
                result = true
            }
            return result
        }

    /**
     * When the is_ets preference is off (its default), scanning always goes ahead. When it is on,
     * scanning requires this app to be the default SMS app.
     */
    private fun shouldScan(): Boolean {
        var result = !prefs.getBoolean("is_ets", false)
        if (!result) {
            result = isDefaultSMSApp
            if (!result) {
                Logger.info(TAG, "Not scanning accounts: EmailToSms is not the default SMS app")
            }
        }

        return result
    }

    /**
     * Walks every non-hidden account and hands each due account to the executor as a new
     * AccountThread. Nothing runs while scanning is paused unless force is set, and force also
     * bypasses the interval check. An account that already has a non-idle tracked thread is never
     * started a second time.
     */
    private fun scanAccounts(force: Boolean) {
        val cr = context.contentResolver
        val uri = AlertDatabase.getAccountTableUri()
        val selection = "hidden=0"
        cr.query(uri, null, selection, null, null).use { cursor ->
            if (cursor == null || cursor.count == 0) {
                Log.i(TAG, "scanAccountTable(): No accounts to scan")
                return
            }
            Log.i(
                TAG,
                "scanAccountTable(): " + cursor.count + " accounts to scan"
            )
            if ((!ViewFactory.isScanPaused(prefs)) || force) {
                while (cursor.moveToNext()) {
                    val id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"))
                    val description =
                        cursor.getString(cursor.getColumnIndexOrThrow("description"))
                    val interval =
                        cursor.getInt(cursor.getColumnIndexOrThrow("checkInterval"))
                    val last =
                        cursor.getLong(cursor.getColumnIndexOrThrow("lastScanTime"))
                    if (!monitor.isThreadScanning(id)) {
                        if (!alarms.shouldScanNow(description, interval, last) && !force) {
                            Logger.debug(TAG, "not scan time: $description")
                        } else {
                            val values = ContentValues()
                            // The whole cursor row is copied, so the AccountThread receives every
                            // account column, not just the four read above.
                            DatabaseUtils.cursorRowToContentValues(cursor, values)
                            val thread = createAccountThread(values)
                            // startWakeLock is called before execute, while the scan thread still
                            // holds the scanner's own wake lock.
                            thread.startWakeLock()
                            executor.execute(thread)
                            // The last scan time uses the elapsedRealtime clock and is recorded
                            // right after submission, not when the scan completes.
                            ScanAlarmScheduler.setLastScanTime(context, id, SystemClock.elapsedRealtime())
                        }
                    } else {
                        Log.i(TAG, "already scanning: $description")
                    }
                    // When more than one account exists and feature 1 is not unlocked, the loop
                    // stops after its first row. In that case only the first account in cursor
                    // order is ever considered.
                    val purchaseManager = VersionChecker(context)
                    if (cursor.count > 1 && !purchaseManager.isFeatureUnlocked(1)) {
                        Logger.info(TAG, "Scan of accounts complete: AP01")
                        break
                    }
                }
            }
        }
    }

    /**
     * Uses notification id 64, the same id that scanFinished cancels after a successful scan.
     */
    private fun showDisconnectNotification(context: Context, account: String) {
        val ticker = String.format(context.getString(StringIds.disconnect_notification_ticker_text), account)
        val title = context.getString(StringIds.disconnect_notification_title)
        val text = String.format(context.getString(StringIds.disconnect_notification_text_short), account)
        ViewFactory.showNotification(context, 64, ticker, title, text)
    }

    /**
     * Builds an AccountThread for the active profile (id 1 by default) and registers it with the
     * monitor before it is submitted, so isThreadScanning sees it at once.
     */
    private fun createAccountThread(values: ContentValues): AccountThread {
        val profileId = prefs.getInt("active_profile_id", 1)
        val profileName = AlertDatabase.DefaultProfiles.profileName(context, profileId.toString())
        val thread = AccountThread(
            context, values, profileId, profileName, handler,
            object : AccountThread.ScanCallback {
                // Called from the account's worker thread. The post moves all database and
                // listener work onto the handler thread.
                override fun onFinished(accountThread: AccountThread?, accountId: Int, result: Int) {
                    handler.post { scanFinished(accountId, result, accountThread) }
                }

                override fun onMessageScanned() {
                }

                // A result of 1 counts as a disconnect; any other result resets the counters to 0
                // and 1 and clears notification 64 and the disconnect alert. If the row is
                // missing, the thread is only dropped from the monitor. Otherwise the thread is
                // removed after the counters are saved and the listener is told.
                private fun scanFinished(accountId: Int, result: Int, accountThread: AccountThread?) {
                    val cv = queryAccount(accountId.toString())
                    if (cv == null) {
                        Log.i(TAG, "connect values null -- account deleted?")
                        if (accountThread != null) {
                            monitor.removeThread(accountThread)
                        }
                    } else {
                        var disconnects = cv.getAsInteger("disconnects")
                        var shownDisconnects = cv.getAsInteger("shownDisconnects")
                        if (result == 1) {
                            disconnects++
                            Logger.warn(TAG, "disconnect event recorded")
                        } else {
                            disconnects = 0
                            shownDisconnects = 1
                            val nm =
                                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                            nm.cancel(64)
                            ViewFactory.clearDisconnectAlert()
                        }
                        // Cleared so the update writes only the two counters, unlike
                        // checkDisconnects, which writes back every queried column.
                        cv.clear()
                        cv.put("disconnects", disconnects)
                        cv.put("shownDisconnects", shownDisconnects)
                        updateAccountValues(accountId.toString(), cv)

                        // checkDisconnects re-reads the row just written, so it sees the
                        // incremented count.
                        if (prefs.getBoolean("show_disconnects", true)) {
                            checkDisconnects(accountId.toString())
                        }
                        listener.onAccountChanged(accountId)
                        if (accountThread != null) {
                            monitor.removeThread(accountThread)
                        }
                    }
                }
            })

        monitor.addThread(thread)
        return thread
    }

    fun checkHealth() {
        monitor.checkHealth()
    }

    /**
     * Stops the tracked threads without shutting down the executor. Alarms are then rebuilt on the
     * next background scan.
     */
    fun stopAccountThreads() {
        monitor.stopAllThreads()
        rescheduleNeeded = true
    }

    fun cancelMonitorAlarms() {
        monitor.cancelAlarm()
        rescheduleNeeded = true
    }

    fun clearAlarms() {
        alarms.resetLastScanTime()
    }

    /**
     * When not started, this only clears the flag. The monitor loop notices stopMonitor only when
     * its current five-minute sleep ends.
     */
    fun stop() {
        if (started) {
            monitor.stopAllThreads()
            monitor.stopMonitor()
            executor.shutdownNow()
        }
        started = false
    }

    /**
     * Also true while a table scan is pending, before any AccountThread has been created.
     */
    fun isScanning(): Boolean {
        return monitor.hasActiveThreads() || scanPending
    }

    val isRunning: Boolean
        get() = started

    fun rescheduleAlarms() {
        alarms.cancelAlarm()
        alarms.scheduleFromDatabase()
    }

    /**
     * Each start creates a fresh pool with core size 1 and up to 64 threads; threads above the
     * core size end after 10 idle seconds. The SynchronousQueue means each task is either handed
     * straight to a thread or rejected.
     */
    fun start() {
        if (!started) {
            val queue = SynchronousQueue<Runnable>()
            val rejectedHandler = RejectedThreadHandler()
            executor = ThreadPoolExecutor(1, 64, 10L, TimeUnit.SECONDS, queue, rejectedHandler)
            monitor = PoolMonitor(context, executor, monitorListener)
            monitor.startMonitor()
            started = true
        }
    }

    /**
     * Acquires a partial, non-reference-counted wake lock and runs shouldScan and scanAccounts on
     * a dedicated thread. Only one such thread runs at a time. A call made while it runs releases
     * its own new wake lock and does nothing else, and scanPending stays true until the running
     * thread finishes. In edge mode an unforced call skips all of this and notifies the listener
     * with -1.
     */
    fun runBackgroundScan(force: Boolean) {
        scanPending = true
        if (AppConfig.EDGE_MODE && !force) {
            Log.i(TAG, "Edge mode: Skipping background scan, server handles monitoring")
            Logger.info(TAG, "Edge mode: Background email monitoring handled by server")
            scanPending = false
            listener.onAccountChanged(-1) // Notify listeners
            return
        }

        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WakeLock:" + SystemClock.elapsedRealtime())
        wakeLock?.setReferenceCounted(false)
        Log.i(TAG, "AccountManager: Acquiring wakelock")
        wakeLock?.acquire()

        if (scanThread == null) {
            // Captured locally because the wakeLock field is replaced on every call, so the
            // runnable releases the lock taken for its own run.
            val scanWakeLock = wakeLock
            val scanRunnable = Runnable {
                try {
                    if (shouldScan()) {
                        scanAccounts(force)
                    }
                } finally {
                    scanPending = false
                    Log.i(TAG, "AccountManager: Releasing wakelock")

                    try {
                        if (scanWakeLock?.isHeld == true) {
                            scanWakeLock.release()
                        }
                    } catch (ex: Exception) {
                        Logger.error(TAG, "AccountManager wakelock is under-locked or has been removed")
                    }

                    // In edge mode, skip alarm scheduling since server handles it
                    if (!AppConfig.EDGE_MODE && (!alarms.hasPendingAlarm() || rescheduleNeeded)) {
                        alarms.scheduleFromDatabase()
                        rescheduleNeeded = false
                    } else if (AppConfig.EDGE_MODE) {
                        Log.i(TAG, "Edge mode: Skipping alarm setup, server handles scheduling")
                    }
                }
                // Cleared after the finally block so a later runBackgroundScan can start a new
                // scan thread.
                scanThread = null
            }

            Log.i(TAG, "AccountManager: Starting thread")
            scanThread = Thread(scanRunnable)
            scanThread!!.name = "AccountManagerThread"
            scanThread!!.start()
        } else {
            // Thread is already running, release this wake lock
            Log.i(TAG, "AccountManager: Releasing wakelock")
            if (wakeLock?.isHeld == true) {
                wakeLock?.release()
            }
        }
    }

    companion object {
        private val TAG = AccountScanner::class.java.name
    }
}
