/*
 * Keeps running byte counts of cellular and Wi-Fi traffic for a data plan and raises alerts when
 * cellular use crosses a rule's threshold. Each update reads the device's `TrafficStats` totals
 * and subtracts the bases saved last time to get the traffic since then. It adds the cellular
 * part, and the total minus the cellular part as Wi-Fi, to the counters kept in preferences, then
 * saves the new totals as the next bases. Before each update it checks the plan's monthly reset
 * day and may zero the counters, clear every rule's triggered flag and restamp the plan time.
 * Updates and resets run on their own threads, guarded by flags that block a second start while
 * one is still running.
 */
package com.pelvofen.mailapplib.service

import app.alerts.AlertDatabase
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.DatabaseUtils
import android.net.TrafficStats
import android.util.Log
import app.backup.ViewFactory
import app.notify.NotificationHelper
import app.backup.StringIds
import java.util.Calendar
import logging.Logger
import app.notification.NotificationSender
import app.prefs.PreferenceHelper

/**
 * Stateless apart from two run flags; all usage state lives in preferences and the alert table.
 */
object NetworkUsageMonitor {
    private val TAG: String = NetworkUsageMonitor::class.java.getName()

    /**
     * Set by `updateTrafficStatsAsync` before its thread starts and cleared in
     * `runTrafficUpdate`'s finally, so the flag drops even if the update throws.
     */
    @Volatile
    private var scanRunning: Boolean = false

    public fun release() {
    }

    /**
     * Starts a counter reset on a new thread unless one is already pending; returns at once
     * without waiting for it.
     */
    @JvmStatic
    public fun resetUsageInBackground(context: Context) {
        if (this.resetPending) {
            return
        }
        val worker: Runnable = Runnable({ this.runUsageReset(context) })
        // Set before the thread starts so a second call made meanwhile returns early.
        this.resetPending = true
        val t: Thread = Thread(worker)
        t.start()
    }

    /**
     * Resets as if the reset day has not yet come this month, so the plan stamp goes one month
     * back.
     */
    private fun runUsageReset(context: Context) {
        try {
            this.resetUsageCounters(context, false)
        } finally {
            this.resetPending = false
        }
    }

    private fun runTrafficUpdate(context: Context) {
        try {
            this.updateTrafficStats(context)
        } finally {
            this.scanRunning = false
        }
    }

    /**
     * Zeros both usage counters, restamps the plan time, rebases on the current device totals and
     * clears the triggered flag on every alert rule; synchronized with `updateTrafficStats`, so a
     * reset and an update never interleave.
     */
    @Synchronized
    private fun resetUsageCounters(context: Context, currentPlanMonth: Boolean) {
        val prefs: SharedPreferences = PreferenceHelper.getPreferences(context)
        val cal: Calendar = Calendar.getInstance()
        val editor: SharedPreferences.Editor = prefs.edit()
        var newUsage: Long = 0L
        editor.putLong("wifi_usage", newUsage)
        editor.putLong("cellular_usage", newUsage)

        // The stamp marks which month the current plan period began in: now when the reset day has
        // passed, else one month earlier, as read back by `isInCurrentPlanMonth`.
        if (currentPlanMonth) {
            editor.putLong("plan_rests_on_day_time", cal.getTimeInMillis())
        } else {
            // Moves only the month field back by one.
            cal.roll(Calendar.MONTH, -1)
            editor.putLong("plan_rests_on_day_time", cal.getTimeInMillis())
        }

        // Taking the current totals as the new bases makes the next update count only traffic
        // after this reset.
        var totalReceived: Long = TrafficStats.getTotalRxBytes()
        var mobileReceived: Long = TrafficStats.getMobileRxBytes()
        var totalTransmitted: Long = TrafficStats.getTotalTxBytes()
        var mobileTransmitted: Long = TrafficStats.getMobileTxBytes()

        // Assign 0 if device doesn't support collecting network statistics
        if (mobileReceived < 0) {
            mobileReceived = 0L
        }
        if (mobileTransmitted < 0) {
            mobileTransmitted = 0L
        }
        // `newUsage` is still 0 here, so an unsupported total is stored as a zero base like the
        // mobile values.
        if (totalReceived < 0) {
            totalReceived = newUsage
        }
        if (totalTransmitted < 0) {
            totalTransmitted = newUsage
        }
        editor.putLong("traffic_stats_total_base", totalReceived)
        editor.putLong("traffic_stats_mobile_base", mobileReceived)
        editor.putLong("traffic_stats_total_transmit_base", totalTransmitted)
        editor.putLong("traffic_stats_mobile_transmit_base", mobileTransmitted)

        // `apply` writes asynchronously; the in-memory preferences already hold the new values for
        // the update that follows.
        editor.apply()

        val resolver: ContentResolver = context.getContentResolver()
        val clearAlerts: ContentValues = ContentValues()
        clearAlerts.put("triggered", 0)
        // Clearing `triggered` on every row lets each rule fire again in the new plan period.
        val updated: Int = resolver.update(AlertDatabase.getDataAlertTableUri(), clearAlerts, null, null)

        // No rows updated means the alert table holds no rules.
        if (updated == 0) {
            Log.i(TAG, "No data plan")
        } else {
            Logger.logInfo(TAG, "data plan reset")
        }
    }

    /**
     * Adds traffic since the last saved bases to the usage counters and then tests the alert rules
     * against cellular usage.
     */
    @Synchronized
    private fun updateTrafficStats(context: Context) {
        // Runs first so a due reset zeroes the counters and bases before this update adds to them.
        this.checkPlanReset(context)

        val totalReceived: Long = TrafficStats.getTotalRxBytes()
        val totalTransmitted: Long = TrafficStats.getTotalTxBytes()
        // Without total counters there is nothing to measure, so the counters and bases stay
        // unchanged.
        if (totalReceived == TrafficStats.UNSUPPORTED.toLong() || totalTransmitted == TrafficStats.UNSUPPORTED.toLong()) {
            Logger.logWarning(TAG, "Device does not support traffic statistics")
            return
        }

        var mobileReceived: Long = TrafficStats.getMobileRxBytes()
        var mobileTransmitted: Long = TrafficStats.getMobileTxBytes()
        if (mobileReceived == TrafficStats.UNSUPPORTED.toLong() || mobileTransmitted == TrafficStats.UNSUPPORTED.toLong()) {
            // Assign 0 if device doesn't support collecting network statistics
            mobileReceived = 0L
            mobileTransmitted = 0L
            Logger.logWarning(TAG, "Device does not support cellular traffic statistics")
        }

        val prefs: SharedPreferences = PreferenceHelper.getPreferences(context)
        val totalReceivedBase: Long = prefs.getLong("traffic_stats_total_base", 0L)
        val mobileReceivedBase: Long = prefs.getLong("traffic_stats_mobile_base", 0L)
        val totalTransmittedBase: Long = prefs.getLong("traffic_stats_total_transmit_base", 0L)
        val mobileTransmittedBase: Long = prefs.getLong("traffic_stats_mobile_transmit_base", 0L)

        // A base above the current total would give a negative difference; clamping to 0 counts
        // the whole current total as new traffic instead.
        val checkedTotalReceivedBase: Long =
            this.clampBaseStatistic(context, totalReceivedBase, totalReceived, "traffic_stats_total_base")
        val checkedMobileReceivedBase: Long =
            this.clampBaseStatistic(context, mobileReceivedBase, mobileReceived, "traffic_stats_mobile_base")
        val checkedTotalTransmittedBase: Long = this.clampBaseStatistic(
            context,
            totalTransmittedBase,
            totalTransmitted,
            "traffic_stats_total_transmit_base"
        )
        val checkedMobileTransmittedBase: Long = this.clampBaseStatistic(
            context,
            mobileTransmittedBase,
            mobileTransmitted,
            "traffic_stats_mobile_transmit_base"
        )

        // Each difference is the bytes moved since the last saved bases, in one direction on one
        // kind of network.
        val totalReceivedDiff: Long = totalReceived - checkedTotalReceivedBase
        val mobileReceivedDiff: Long = mobileReceived - checkedMobileReceivedBase
        val totalTransmittedDiff: Long = totalTransmitted - checkedTotalTransmittedBase
        val mobileTransmittedDiff: Long = mobileTransmitted - checkedMobileTransmittedBase

        // Example: total rx up 500 and tx up 100, mobile rx up 300 and tx up 50, gives cellular
        // 350 and Wi-Fi 500 + 100 - 350 = 250.
        val cellularDelta: Long = mobileReceivedDiff + mobileTransmittedDiff
        val wifiDelta: Long = totalReceivedDiff + totalTransmittedDiff - cellularDelta

        // Counters accumulate across updates and only go back to zero in `resetUsageCounters`.
        val updatedCellularUsage: Long = prefs.getLong("cellular_usage", 0L) + cellularDelta
        val updatedWifiUsage: Long = prefs.getLong("wifi_usage", 0L) + wifiDelta

        // The current totals become the next bases, replacing any zero written by
        // `clampBaseStatistic`.
        val editor: SharedPreferences.Editor = prefs.edit()
        editor.putLong("cellular_usage", updatedCellularUsage)
        editor.putLong("wifi_usage", updatedWifiUsage)
        editor.putLong("traffic_stats_total_base", totalReceived)
        editor.putLong("traffic_stats_mobile_base", mobileReceived)
        editor.putLong("traffic_stats_total_transmit_base", totalTransmitted)
        editor.putLong("traffic_stats_mobile_transmit_base", mobileTransmitted)
        editor.apply()

        // Only cellular usage is passed, so Wi-Fi traffic never triggers a rule.
        this.checkDataAlerts(context, updatedCellularUsage)
    }

    /**
     * Returns the saved base, or 0 after also storing 0 under the key when the base is above the
     * current total, as happens when the device counters start again lower after a reboot.
     */
    private fun clampBaseStatistic(
        context: Context,
        baseValue: Long,
        currentTotal: Long,
        preferenceKey: String
    ): Long {
        if (baseValue > currentTotal) {
            Logger.logWarning(TAG, "Warning network base statistics not correct")
            val prefs: SharedPreferences = PreferenceHelper.getPreferences(context)
            val editor: SharedPreferences.Editor = prefs.edit()
            editor.putLong(preferenceKey, 0)
            editor.apply()
            return 0L
        }
        return baseValue
    }

    // resets the usage counters once the plan's monthly reset day has been reached
    private fun checkPlanReset(context: Context) {
        // With no stored day the default 0 makes every day of the month count as on or after the
        // reset day.
        val prefs: SharedPreferences = PreferenceHelper.getPreferences(context)
        val planDay: Int = prefs.getInt("plan_rests_on_day", 0)
        val calToday: Calendar = Calendar.getInstance()
        val today: Int = calToday.get(Calendar.DAY_OF_MONTH)
        // Example with reset day 15: on 20 March a February stamp triggers a reset stamped March;
        // on 10 March a January stamp triggers a reset stamped February, while a February stamp
        // means the period is still running.
        if (today >= planDay) {
            if (!this.isInCurrentPlanMonth(context, true)) {
                this.resetUsageCounters(context, true)
                Logger.logInfo(TAG, "Network statistics reset")
            }
        } else {
            if (!this.isInCurrentPlanMonth(context, false)) {
                this.resetUsageCounters(context, false)
                Logger.logInfo(TAG, "Network statistics reset")
            }
        }
    }

    // returns true if the plan reset date is in the current month (if isResetMonth = true)
    // or reset date is in the previous month (if isResetMonth = false)
    private fun isInCurrentPlanMonth(context: Context, isResetMonth: Boolean): Boolean {
        // An unset stamp of 0 resolves to the epoch, which matches neither the current nor the
        // previous month, so the first check resets.
        val prefs: SharedPreferences = PreferenceHelper.getPreferences(context)
        val planResetTime: Long = prefs.getLong("plan_rests_on_day_time", 0)
        val cal: Calendar = Calendar.getInstance()
        cal.setTimeInMillis(planResetTime)

        // Only month and year are compared; the day in the stamp is ignored.
        var planMonth: Int = cal.get(Calendar.MONTH)
        var planYear: Int = cal.get(Calendar.YEAR)

        if (isResetMonth) {
            val now: Calendar = Calendar.getInstance()
            var nowMonth: Int = now.get(Calendar.MONTH)
            var nowYear: Int = now.get(Calendar.YEAR)

            if (nowMonth == planMonth && nowYear == planYear) {
                return true
            }
        } else {
            // Builds the previous month from now by moving the month field back one.
            val beforePlanDay: Calendar = Calendar.getInstance()
            beforePlanDay.roll(Calendar.MONTH, -1)
            var beforeMonth: Int = beforePlanDay.get(Calendar.MONTH)
            var beforeYear: Int = beforePlanDay.get(Calendar.YEAR)

            if (beforeMonth == planMonth && beforeYear == planYear) {
                return true
            }
        }

        return false
    }

    /**
     * Scans every untriggered rule, fires the configured alerts for each enabled rule whose
     * threshold the given usage meets, then marks it triggered so it fires only once per plan
     * period.
     */
    private fun checkDataAlerts(context: Context, currentUsage: Long) {
        val prefs = PreferenceHelper.getPreferences(context)
        val resolver = context.contentResolver

        // perform trigger vibration
        val vibrateHelper = AlertController.getInstance(context)
        // Any exception, including from one rule's alert calls, is logged and ends the rest of the
        // scan.
        try {
            // fetch data scan rules
            val cursor = resolver.query(AlertDatabase.getDataAlertTableUri(), null, "triggered=0", null, null)

            // `use` closes the cursor when the loop ends or throws.
            cursor.use {
                while (cursor != null && cursor.moveToNext()) {
                    // The id is kept to mark this row as triggered once its alerts have gone out.
                    val id = cursor.getString(cursor.getColumnIndex("_id"))

                    val triggerType = cursor.getInt(cursor.getColumnIndex("triggerType"))

                    val triggerLevel = cursor.getInt(cursor.getColumnIndex("triggerLevel"))

                    // if rule is enabled
                    if (cursor.getInt(cursor.getColumnIndex("enabled")) == 1) {
                        // perform threshold test
                        if (isTriggerMet(context, triggerType, triggerLevel, currentUsage)) {
                            // perform alerts if enabled
                            if (prefs.getBoolean("alerts_enabled", true)) {
                                // Each delivery route is asked whether the rule wants it, passing
                                // the rule's override flag with its per-route flag.
                                val helper = ViewFactory
                                NotificationHelper.createChannel(context)

                                val showAlerts = helper.shouldShowSystemNotification(
                                    context,
                                    cursor.getInt(cursor.getColumnIndex("overrideNotifications")) == 1,
                                    cursor.getInt(cursor.getColumnIndex("showSystemTray")) == 1
                                )
                                // The master switch mutes the tray notification, the popup and the
                                // played alert, but not the accessory alerts.
                                val muteAlerts = prefs.getBoolean("master_switch", false)

                                if (showAlerts && !muteAlerts) {
                                    this.showTriggerNotification(
                                        context,
                                        triggerType,
                                        triggerLevel
                                    )
                                }

                                // Built once and reused as the message for the popup, the
                                // accessories and the played alert.
                                val alertMessage = tickerText(
                                    context,
                                    triggerType,
                                    triggerLevel
                                )

                                if (helper.shouldShowPopup(
                                        context,
                                        cursor.getInt(cursor.getColumnIndex("overrideNotifications")) == 1,
                                        cursor.getInt(cursor.getColumnIndex("showPopup")) == 1
                                    ) && !muteAlerts
                                ) {
                                    helper.showPopup(
                                        context, -1,
                                        context.getString(StringIds.data_notification_title),
                                        "",
                                        alertMessage,
                                        "",
                                        0,
                                        "",
                                        3
                                    )
                                }

                                // When allowed, the same title and message go to each accessory
                                // method of `NotificationSender` in turn.
                                if (helper.shouldNotifyAccessories(
                                        context,
                                        cursor.getInt(cursor.getColumnIndex("overrideNotifications")) == 1,
                                        cursor.getInt(cursor.getColumnIndex("showAccessory")) == 1
                                    )
                                ) {
                                    NotificationSender.sendPebbleAlert(
                                        context,
                                        context.getString(StringIds.data_notification_title),
                                        alertMessage
                                    )
                                    NotificationSender.sendSonyAlert(
                                        context,
                                        context.getString(StringIds.data_notification_title),
                                        alertMessage
                                    )
                                    NotificationSender.sendLiveViewAlert(
                                        context,
                                        context.getString(StringIds.data_notification_title),
                                        alertMessage
                                    )
                                    // Defaults of 500, 500 and 3 apply when the user has not set
                                    // vibration, pause and cycle values.
                                    val vibrationLength = prefs.getInt("vibrate", 500)
                                    val pauseLength = prefs.getInt(
                                        "pause",
                                        500
                                    )
                                    val cycleCount = prefs.getInt("cycles", 3)
                                    NotificationSender.sendMetawatchAlert(
                                        context,
                                        context.getString(StringIds.data_notification_title),
                                        alertMessage,
                                        vibrationLength,
                                        pauseLength,
                                        cycleCount
                                    )
                                    NotificationSender.sendMotoActvAlert(
                                        context, context
                                            .getString(StringIds.data_notification_title), alertMessage
                                    )
                                    NotificationSender.sendToqAlert(
                                        context, "-1", context.getString(StringIds.data_notification_title),
                                        "", alertMessage
                                    )
                                }

                                // update rule's trigger status

                                val updateData = ContentValues()
                                // Copies the whole rule row so `playAlert` receives the rule's
                                // settings before the values are reused for the update.
                                DatabaseUtils.cursorRowToContentValues(cursor, updateData)

                                if (!muteAlerts) {
                                    val vibrateId = cursor.getString(
                                        cursor.getColumnIndex(
                                            "vibrateId"
                                        )
                                    )
                                    // `vibrateId` is asserted non-null, so a rule row with a null
                                    // value throws and is caught by the outer handler.
                                    vibrateHelper.playAlert(
                                        updateData,
                                        AlertDatabase.AlertSettingsReader.readSettingsValues(context, vibrateId!!),
                                        alertMessage
                                    )
                                }

                                // Reused to write only `triggered`, leaving the rule's other
                                // columns unchanged.
                                updateData.clear()
                                updateData.put("triggered", 1)

                                val matched = resolver.update(
                                    AlertDatabase.getDataAlertTableUri(), updateData,
                                    "_id=?", arrayOf(id)
                                )

                                // Exactly one row should match the `_id`; any other count is
                                // logged and the scan goes on.
                                if (matched != 1) {
                                    Logger.logError(
                                        TAG,
                                        "update error: $updateData"
                                    )
                                }
                            } else {
                                // With alerts disabled the rule stays untriggered, so it is tested
                                // again and logs this on every later scan.
                                Logger.logWarning(TAG, "network data alert: ALERTS_ENABLED: false")
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Logger.logError(TAG, "Exception during data scan: " + e.message)
        }
    }

    /**
     * Type 1 is an absolute megabyte limit; any other type is read as a percentage of the plan
     * limit.
     */
    private fun isTriggerMet(
        context: Context,
        triggerType: Int,
        triggerLevel: Int,
        currentUsage: Long
    ): Boolean {
        if (triggerType == 1) {
            return isAboveMegabyteLimit(triggerLevel, currentUsage)
        } else {
            return isPercentOfPlanReached(context, triggerLevel, currentUsage)
        }
    }

    private fun isAboveMegabyteLimit(triggerLevel: Int, currentUsage: Long): Boolean {
        // Example: level 500 gives 500 × 1048576 = 524,288,000 bytes; the `Long` multiplier keeps
        // large levels from overflowing `Int`.
        return currentUsage >= (triggerLevel * 1048576L)
    }

    private fun isPercentOfPlanReached(
        context: Context,
        triggerPercent: Int,
        currentValue: Long
    ): Boolean {
        val prefs = PreferenceHelper.getPreferences(context)
        // The plan limit is stored in megabytes and converted to bytes here.
        val maxData = prefs.getInt("cellular_data_limit", 0) * 1048576L

        // No limit set means percentage rules can never trigger, and it avoids dividing by zero.
        if (maxData == 0L) {
            return false
        }

        // Truncates toward zero: 750 MB of a 1000 MB plan gives 75, and 79.9% counts as 79, so an
        // 80% rule waits.
        val used = ((currentValue / maxData.toDouble()) * 100).toInt()

        return used >= triggerPercent
    }

    /**
     * Picks the megabyte or percentage wording to match how `isTriggerMet` reads the same trigger
     * type.
     */
    private fun tickerText(context: Context, triggerType: Int, triggerLevel: Int): String {
        if (triggerType == 1) {
            return cellularTickerText(context, triggerLevel)
        } else {
            return percentTickerText(context, triggerLevel)
        }
    }

    /**
     * Uses the same text as both the ticker and the body of the tray notification.
     */
    private fun showTriggerNotification(context: Context, triggerType: Int, triggerLevel: Int) {
        val tickerText = tickerText(context, triggerType, triggerLevel)

        ViewFactory.showNotification(
            context, 128,
            tickerText,
            context.getString(StringIds.data_notification_title),
            tickerText
        )
    }

    /**
     * The percent sign is passed as a separate format argument next to the number.
     */
    private fun percentTickerText(context: Context, percent: Int): String {
        return String.format(
            context.getString(StringIds.cellular_notification_percent_ticker_text), percent,
            "%"
        )
    }

    private fun cellularTickerText(context: Context, usage: Int): String {
        return String.format(
            context.getString(StringIds.cellular_notification_mb_ticker_text),
            usage
        )
    }

    /**
     * True from the start of `updateTrafficStatsAsync` until its worker thread finishes.
     */
    public val isScanning: Boolean
        get() {
            return this.scanRunning
        }

    /**
     * Set by `resetUsageInBackground` and cleared when `runUsageReset` finishes.
     */
    private var resetPending: Boolean = false

    /**
     * Starts a traffic update on a new thread unless one is already running; returns at once, and
     * a call made while an update runs is dropped rather than queued.
     */
    public fun updateTrafficStatsAsync(context: Context) {
        if (this.scanRunning) {
            return
        }
        // Set before the thread starts so the flag already shows a scan while the thread is being
        // created.
        this.scanRunning = true
        val worker: Runnable = Runnable({ this.runTrafficUpdate(context) })
        val t: Thread = Thread(worker)
        t.start()
    }
}
