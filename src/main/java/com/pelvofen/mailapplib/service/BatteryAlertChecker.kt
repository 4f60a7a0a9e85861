/*
 * Checks a stored battery level against the rows of the battery alert table and handles at most
 * one row per check: the lowest armed threshold that the level has reached. startMonitoring reads
 * the current level from the sticky ACTION_BATTERY_CHANGED broadcast and registers a
 * MailAppServiceStarter for later changes; setTriggerLevel can overwrite that level. Each check
 * first re-arms rows whose threshold lies below the level, then queries the armed rows in
 * ascending threshold order. It notifies through tray, popup, accessories and sound as the row and
 * preferences allow, then disarms every armed row at or above the level. The checking flag and the
 * listener callback bracket each check.
 */
package com.pelvofen.mailapplib.service

import app.alerts.AlertDatabase
import app.backup.StringIds
import app.backup.ViewFactory
import app.notify.NotificationHelper
import app.notification.NotificationSender
import androidx.preference.PreferenceManager
import com.pelvofen.mailapplib.service.mail.MailAppServiceStarter
import battery.BatteryLevel
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.database.Cursor
import android.database.DatabaseUtils
import android.util.Log

class BatteryAlertChecker(
    context: Context,
    listener: BatteryListener
) {

    /**
     * Called once at the end of every checkAlerts run, from its finally block, whether the check
     * notified, returned early or threw.
     */
    interface BatteryListener {
        fun onCheckFinished()
    }

    companion object {
        private val tag: String = SharedPreferences.OnSharedPreferenceChangeListener::class.java.name

        // Null projection: all columns are returned
        private val PROJECTION: Array<String>? = null
    }

    private val preferences: SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context)

    private val resolver: ContentResolver =
        context.contentResolver

    /**
     * Set only by startMonitoring and cleared by stopMonitoring; a non-null value means a receiver
     * is registered with the context.
     */
    private var receiver: MailAppServiceStarter? = null

    /**
     * True for the duration of checkAlerts; check reads it to drop a call that arrives while
     * another check is running.
     */
    @Volatile
    private var checking: Boolean = false

    /**
     * Shared by activateAlerts and deactivateTriggered, and cleared before each use so only the
     * "active" column is written.
     */
    private val activeValues: ContentValues =
        ContentValues()

    private val notifier: AlertController =
        AlertController.getInstance(context)

    /**
     * The sticky battery intent returned by registering a null receiver, kept only to read the
     * level from it.
     */
    private var batteryIntent: Intent? = null
    /**
     * The level compared against each row's triggerLevel column; it stays 0 until startMonitoring
     * or setTriggerLevel sets it.
     */
    private var triggerLevel: Int = 0
    private val listener: BatteryListener = listener

    // ---------------------------------------------------------
    // Public API
    // ---------------------------------------------------------

    fun check(context: Context) {
        // A call made while a check is running is dropped, not queued, and the listener is not
        // called for it.
        if (checking) {
            // Check already in progress
            return
        }
        checkAlerts(context)
    }

    fun stopMonitoring(context: Context) {
        receiver?.let {
            context.unregisterReceiver(it)
            receiver = null
        }
    }

    fun isChecking(): Boolean {
        return checking
    }

    fun startMonitoring(context: Context) {
        // Unregisters any earlier receiver first, so repeated calls never leave two registrations
        // behind.
        if (receiver != null) {
            stopMonitoring(context)
        }

        val ifilter =
            IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        // Registering a null receiver registers nothing but returns the last sticky
        // ACTION_BATTERY_CHANGED intent, giving the level at once instead of waiting for the next
        // broadcast.
        batteryIntent =
            context.registerReceiver(null, ifilter)

        triggerLevel = BatteryLevel.level(batteryIntent)

        val filter =
            IntentFilter(Intent.ACTION_BATTERY_CHANGED)

        // Later battery changes go to MailAppServiceStarter, not to this class; the reference is
        // kept so stopMonitoring can unregister it.
        receiver =
            MailAppServiceStarter().also {
                context.registerReceiver(it, filter)
            }
    }

    fun setTriggerLevel(level: Int) {
        triggerLevel = level
    }

    // ---------------------------------------------------------
    // Core Logic
    // ---------------------------------------------------------

    private fun deactivateTriggered() {
        // Disarms every armed row whose threshold is at or above the level, the complement of
        // activateAlerts' condition. Example: level 15 with armed rows at 10, 20 and 30 disarms 20
        // and 30 and leaves 10 armed, so a drop past several thresholds fires one alert and does
        // not repeat on the next check.
        activeValues.clear()
        activeValues.put("active", 0)

        resolver.update(
            AlertDatabase.batteryAlertTableUri,
            activeValues,
            "triggerLevel>=? AND active=1",
            arrayOf(triggerLevel.toString())
        )
    }

    private fun checkAlerts(context: Context) {

        var cursor: Cursor? = null

        try {

            // Set inside the try so the finally block clears it on every exit path, including the
            // early returns below.
            checking = true

            // Returning here still runs the finally block, so the flag reset and listener callback
            // happen for skipped checks too.
            if (!preferences.getBoolean("alerts_enabled", true)) {
                Log.i(tag, "stopping check -- alerts not enabled")
                return
            }

            if (ViewFactory.isDoNotDisturb(preferences)) {
                Log.i(tag, "stopping check -- do not disturb set")
                checking = false
                return
            }

            // Re-arming must come before the query, so rows whose threshold the level has risen
            // above since they last fired are included.
            activateAlerts()

            cursor = queryActiveAlerts()

            // An empty result means nothing is armed; the listener is still notified.
            if (cursor == null || cursor.count <= 0) return

            // handleAlertRow returns true whenever an armed row's threshold is reached, even when
            // that row is disabled or alerts are off, so reached rows are disarmed in either case.
            if (handleAlertRow(context, cursor)==true) {
                deactivateTriggered()
            }

        } finally {
            // Closing in finally releases the cursor even if handleAlertRow or deactivateTriggered
            // throws.
            cursor?.close()
            checking = false
            listener.onCheckFinished()
        }
    }

    private fun activateAlerts() {

        activeValues.clear()
        activeValues.put("active", 1)

        // Runs before any use of batteryAlertTableUri in a check, since checkAlerts calls this
        // method ahead of the query and deactivateTriggered.
        AlertDatabase.initTableUris()

        try {
            // Arms rows whose threshold is strictly below the level. Example: level 50 re-arms a
            // disarmed row at 20, while a row at 50 stays disarmed until the level reaches 51.
            val x = resolver.update(
                AlertDatabase.batteryAlertTableUri,
                activeValues,
                "triggerLevel<? AND active!=1",
                arrayOf(triggerLevel.toString())
            )

            Log.i(tag, "Num battery alerts updated to active: $x")

        } catch (e: IllegalArgumentException) {
            // The exception is printed and swallowed; the check goes on to query whatever rows are
            // already armed.
            e.printStackTrace()
        }
    }

    private fun queryActiveAlerts(): Cursor? {

        // Ascending order matters: hasReachedLevel stops at its first match, which is then the
        // lowest threshold at or above the level.
        return resolver.query(
            AlertDatabase.batteryAlertTableUri,
            PROJECTION,
            "active=1",
            null,
            "triggerLevel ASC"
        )
    }

    private fun hasReachedLevel(cursor: Cursor): Boolean {

        // Rewinds to before the first row so the scan starts at the beginning, whatever position
        // the cursor had.
        cursor.moveToPosition(-1)

        while (cursor.moveToNext()) {

            val index = cursor.getColumnIndex("triggerLevel")

            val triggerLevel =
                if (index >= 0) cursor.getInt(index)
                else 0

            // Stops with the cursor on the matching row, whose columns handleAlertRow reads next.
            // Example: level 15 with armed rows 10, 20 and 30 stops on 20. A row without the
            // column reads as 0 and matches only when the level is 0 or less.
            if (this.triggerLevel <= triggerLevel) {
                return true
            }
        }

        return false
    }

    private fun showBatteryNotification(
        context: Context,
        triggerLevel: Int
    ) {

        // In String.format, %% yields one literal percent sign after the formatted text, so the
        // tray text ends in "%", while the popup and accessory message built in handleAlertRow
        // does not.
        val format =
            context.getString(
                StringIds.battery_notification_ticker_text
            ) + "%%"

        val message =
            String.format(format, triggerLevel)

        val title =
            context.getString(
                StringIds.battery_notification_title
            )

        ViewFactory.showNotification(
            context,
            32,
            message,
            title,
            message
        )
    }

    private fun handleAlertRow(
        context: Context,
        cursor: Cursor
    ): Boolean {
        if (hasReachedLevel(cursor) == true) {

            val enabledIndex =
                cursor.getColumnIndex("enabled")

            // A missing enabled column reads as 0, so such a row is treated as disabled and only
            // logged, though it still counts as reached.
            val enabled =
                if (enabledIndex >= 0)
                    cursor.getInt(enabledIndex)
                else 0

            if (preferences.getBoolean(
                    "alerts_enabled", true
                )==true && enabled == 1
            ) {

                NotificationHelper.createChannel(context)

                val index =
                    cursor.getColumnIndex("triggerLevel")

                val trigger =
                    if (index >= 0)
                        cursor.getInt(index)
                    else 0

                val overrideIdx =
                    cursor.getColumnIndex("overrideNotifications")

                // override is passed to each ViewFactory should... check below together with the
                // row's own flag; missing columns count as off.
                val override =
                    overrideIdx >= 0 &&
                            cursor.getInt(overrideIdx) == 1

                // When master_switch is on, the tray notification, popup and alert sound are
                // skipped, but the accessory alerts below are not gated by it.
                val masterOn =
                    preferences.getBoolean("master_switch", false)

                val trayIdx =
                    cursor.getColumnIndex("showSystemTray")

                val canShowTray =
                    ViewFactory.shouldShowSystemNotification(
                        context,
                        override,
                        trayIdx >= 0 && cursor.getInt(trayIdx) == 1
                    )

                if (canShowTray && !masterOn) {
                    showBatteryNotification(context, trigger)
                }

                // Same ticker text as the tray notification, but without the appended percent
                // sign.
                val message =
                    String.format(
                        context.getString(
                            StringIds.battery_notification_ticker_text
                        ),
                        trigger
                    )

                val popupIdx =
                    cursor.getColumnIndex("showPopup")

                val canShowPopup =
                    ViewFactory.shouldShowPopup(
                        context,
                        override,
                        popupIdx >= 0 && cursor.getInt(popupIdx) == 1
                    )

                if (canShowPopup && !masterOn) {

                    ViewFactory.showPopup(
                        context,
                        -1,
                        context.getString(
                            StringIds.battery_notification_title
                        ),
                        "",
                        message,
                        "",
                        0,
                        "",
                        2
                    )
                }

                val accIdx =
                    cursor.getColumnIndex("showAccessory")

                val showAccessory =
                    accIdx >= 0 &&
                            cursor.getInt(accIdx) == 1

                val canShowAccessory =
                    ViewFactory.shouldNotifyAccessories(
                        context,
                        override,
                        showAccessory
                    )

                if (canShowAccessory) {

                    val sender =
                        NotificationSender

                    sender.sendPebbleAlert(
                        context,
                        context.getString(
                            StringIds.battery_notification_title
                        ),
                        message
                    )

                    sender.sendSonyAlert(
                        context,
                        context.getString(
                            StringIds.battery_notification_title
                        ),
                        message
                    )

                    sender.sendLiveViewAlert(
                        context,
                        context.getString(
                            StringIds.battery_notification_title
                        ),
                        message
                    )

                    // Metawatch timing comes from preferences, falling back to 500, 500 and 3 when
                    // unset.
                    val vibrate =
                        preferences.getInt("vibrate", 500)

                    val pause =
                        preferences.getInt("pause", 500)

                    val cycles =
                        preferences.getInt("cycles", 3)

                    sender.sendMetawatchAlert(
                        context,
                        context.getString(
                            StringIds.battery_notification_title
                        ),
                        message,
                        vibrate,
                        pause,
                        cycles
                    )

                    sender.sendMotoActvAlert(
                        context,
                        context.getString(
                            StringIds.battery_notification_title
                        ),
                        message
                    )
                    sender.sendToqAlert(
                        context, "-1",
                        context.getString(
                            StringIds.battery_notification_title
                        ), "", message
                    )
                }

                // Copies every column of the current row, the one hasReachedLevel stopped on, for
                // playAlert.
                val values = ContentValues()
                DatabaseUtils.cursorRowToContentValues(cursor, values)

                if (!masterOn) {

                    val vibrateIdx =
                        cursor.getColumnIndex("vibrateId")

                    // A missing column or null value falls back to an empty vibrateId, which is
                    // still passed to readSettingsValues.
                    val vibrateId =
                        if (vibrateIdx >= 0)
                            cursor.getString(vibrateIdx) ?: ""
                        else ""

                    val settings =
                        AlertDatabase.AlertSettingsReader.readSettingsValues(
                            context,
                            vibrateId
                        )

                    notifier.playAlert(
                        values,
                        settings,
                        message
                    )
                }

            } else {
                Log.i(tag, "ALERTS_ENABLED: false")
            }
            // Returned for a reached row whatever the enabled and preference checks above decided,
            // which is what lets checkAlerts disarm it.
            return true
        } else {
            return false
        }
    }
}
