/*
 * Decides which stored alerts fire for one incoming mail or SMS message, then records and
 * announces each fired alert. openCursor loads the active profile's alert rows for this manager's
 * message type and caches their trigger and schedule rows in per-alert tables. scan walks those
 * alerts in fireOrder descending order and, for each enabled one, checks its schedule and then its
 * triggers through the MatchCallback supplied for the message. A matching alert may have its
 * sender and subject replaced, gets its content saved as an encrypted notification row with its TO
 * and CC addresses, and is handed to NotificationDispatcher. Cursor observers only set a flag, so
 * edits to the alert data are picked up by reopening the cursor at the start of the next scan.
 */
package com.pelvofen.mailapplib.service

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.ContentObserver
import android.database.Cursor
import android.database.DataSetObserver
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteCantOpenDatabaseException
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import androidx.preference.PreferenceManager
import app.alerts.AlertDatabase
import app.alerts.DaysFormatter
import app.backup.ViewFactory
import app.ews.EwsDriver
import app.spam.ContactLookup
import crypto.CipherSeeds
import crypto.HexAesCipher
import logging.Logger
import java.util.Hashtable
import java.util.Vector
import javax.mail.Address
import javax.mail.Message
import javax.mail.internet.MimeMessage

/**
 * Evaluates email and SMS alerts, saves alert records to the database and triggers
 * message notifications.
 */
class AlertManager(
    mContext: Context,
    private val handler: Handler?,
    profileName: String?,
    private val accountId: Int
) {
    private val context: Context = mContext
    /**
     * Resolver for every alert, trigger, schedule and notification query; assigned once in init.
     */
    private val contentResolver: ContentResolver
    /**
     * Rows of the bound profile's alerts for this manager's message type, sorted by fireOrder
     * descending; null until openCursor runs and after closeCursor. Its position is shared by
     * cacheTriggers, cacheSchedules, dumpAlerts and scan, and each of them rewinds it to -1 before
     * walking it, so one walk must finish before another starts.
     */
    private var alertCursor: Cursor? = null

    /** Map of alert IDs with the alert trigger rows.  */
    private var triggersByAlert: Hashtable<Int, Vector<ContentValues>>? = null

    /** Map of alert IDs with the alert schedule rows.  */
    private var schedulesByAlert: Hashtable<Int, Vector<ContentValues>>? = null
    /**
     * Callback for the message under check; scan stores it before walking alerts and
     * matchesTriggerType reads it, so trigger checks only work during or after a scan.
     */
    private var matchCallback: MatchCallback? = null

    /**
     * Written by the cursor observers, which can run on the handler's thread rather than the
     * scanning thread, and read and cleared by scan; volatile makes the write visible there.
     */
    @Volatile
    private var pendingUpdate = false

    /** ID of the profile to which the alert cursor is bound.  */
    private var profileId = 0

    /** Name of the profile to which the alert cursor is bound.  */
    private var profileName: String

    /** Cached preferences  */
    private val preferences: SharedPreferences

    /** Setting to modify behavior; if true the cached alert schedules and
     * triggers are used in the match loop.  */
    private var cacheAlerts = false
    /**
     * Obtained once from NotificationDispatcher.getOrCreate in init; scan gives it the message and
     * then the notification request for each fired alert.
     */
    private val messageSender: NotificationDispatcher

    /**
     * Rebuilds schedulesByAlert with one query per alert row: each alert's schedule rows, sorted
     * by fireOrder descending, are copied into ContentValues and stored under its _id. Alerts
     * without schedule rows get no entry, and isWithinSchedule reads a missing entry as no
     * schedules, which lets the alert through. With no alert cursor the table is left empty.
     * Example: alerts 4 and 9, where only 9 has two schedules, yield {9: [row, row]}.
     */
    private fun cacheSchedules() {
        Logger.debug(TAG, "Caching schedules")
        // The old table is emptied before a new one replaces it, so anything still holding the old
        // table sees it empty.
        if (schedulesByAlert != null) {
            schedulesByAlert!!.clear()
        }
        schedulesByAlert = Hashtable()
        val alerts = alertCursor
        if (alerts == null) {
            return
        }
        // Rewind to before the first row so moveToNext visits every alert, whatever position an
        // earlier walk left behind.
        alerts.moveToPosition(-1)
        while (alerts.moveToNext()) {
            val id = alerts.getInt(
                alerts.getColumnIndexOrThrow("_id")
            )
            val cursor = contentResolver.query(
                AlertDatabase.scheduleTableUri,
                null,
                "alert_id=?",
                arrayOf(id.toString()),
                "fireOrder DESC"
            )
            if (cursor == null || cursor.count == 0) {
                Log.i(TAG, "No schedules")
                // A cursor with zero rows is still closed here, because the continue skips the
                // close below.
                cursor?.close()
                continue
            }
            Log.i(TAG, "Schedules: " + cursor.count)
            val schedules = Vector<ContentValues>(cursor.count)
            while (cursor.moveToNext()) {
                val cv = ContentValues()
                DatabaseUtils.cursorRowToContentValues(cursor, cv)
                schedules.add(cv)
            }
            cursor.close()
            schedulesByAlert!![id] = schedules
        }
    }

    /**
     * Same walk as cacheSchedules but for trigger rows, filling triggersByAlert; the query uses
     * the companion projection, which is null and so returns all columns. matchesTriggers treats
     * an alert with no entry as matching.
     */
    private fun cacheTriggers() {
        Logger.debug(TAG, "Caching triggers")
        if (triggersByAlert != null) {
            triggersByAlert!!.clear()
        }
        triggersByAlert = Hashtable()
        val alerts = alertCursor
        if (alerts == null) {
            Logger.warn(TAG, "main alert cursor null")
            return
        }
        alerts.moveToPosition(-1)
        while (alerts.moveToNext()) {
            /* Get trigger values */
            val id = alerts.getInt(
                alerts.getColumnIndexOrThrow("_id")
            )
            val cursor = contentResolver.query(
                AlertDatabase.triggerTableUri,
                projection,
                "alert_id=?",
                arrayOf(id.toString()),
                "fireOrder DESC"
            )
            if (cursor == null || cursor.count == 0) {
                Log.i(TAG, "No triggers")
                cursor?.close()
                continue
            }
            Log.i(TAG, "Triggers: " + cursor.count)
            val triggers = Vector<ContentValues>(cursor.count)
            while (cursor.moveToNext()) {
                val cv = ContentValues()
                DatabaseUtils.cursorRowToContentValues(cursor, cv)
                triggers.add(cv)
            }
            cursor.close()
            triggersByAlert!![id] = triggers
        }
    }

    /**
     * Logs each alert's id and name followed by readable forms of its triggers and schedules. It
     * queries the tables directly through getTriggers and getSchedules instead of the caches, so
     * it shows the stored rows even when the caches are stale. It requires alertCursor to be
     * non-null and leaves it positioned after the last row.
     */
    private fun dumpAlerts() {
        Logger.debug(TAG, ">>> Start alert dump")
        val alerts = alertCursor!!
        alerts.moveToPosition(-1)
        while (alerts.moveToNext()) {
            val id = alerts.getString(
                alerts.getColumnIndexOrThrow("_id")
            )
            val name = alerts.getString(
                alerts.getColumnIndexOrThrow("name")
            )
            Logger.debug(TAG, "AlertId: $id, Alert Name: $name")
            var triggers = getTriggers(id!!)
            if (triggers != null) {
                for (trigger in triggers) {
                    // Every trigger row must hold triggerType and every schedule row must hold
                    // days, as !! throws on a missing value.
                    val triggerType = trigger.getAsInteger("triggerType")!!
                    val triggerValue = trigger.getAsString("triggerValue")
                    val description = (
                        AlertDatabase.AlertTriggerWriter.TriggerFormatter.triggerFormatLabel(
                            context,
                            triggerType,
                            triggerValue
                        )
                        )
                    Logger.debug(TAG, description)
                }
            }
            Log.i(TAG, "AlertId: $id, Alert Name: $name")
            // The triggers variable is reused for the schedule rows.
            triggers = getSchedules(id)
            if (triggers != null) {
                for (trigger in triggers) {
                    val startHour = trigger.getAsString("startHour")
                    val startMin = trigger.getAsString("startMin")
                    val endHour = trigger.getAsString("endHour")
                    val endMin = trigger.getAsString("endMin")
                    val days = trigger.getAsInteger("days")!!
                    val description = DaysFormatter.format(context, days)
                    Logger.debug(TAG, "start: $startHour:$startMin, end: $endHour:$endMin, $description")
                }
            }
        }
        Logger.debug(TAG, ">>> End alert dump")
    }

    /**
     * Use either the message's sender or the alert's sender replacement.
     * @param alertSender Sender of the message.
     * @param forAlerts Whether the alert replaces the sender.
     * @param autoReplyTo Sender replacement from the alert record.
     * @return String
     */
    private fun chooseSender(alertSender: String?, forAlerts: Boolean, autoReplyTo: String?): String? {
        // scan passes replace_sender == 1 as forAlerts. Example: replace_sender 1 with
        // sender_replacement "Sales" yields "Sales", while replace_sender 0 keeps the message's
        // replyTo or sender name. When forAlerts is true a null replacement is returned as null.
        return if (forAlerts == true) {
            autoReplyTo
        } else {
            alertSender
        }
    }

    /**
     * Use either the subject contained in the message or the alert's
     * subject replacement.
     *
     * @param alertSubject Subject of the message.
     * @param forAlerts Whether the alert replaces the subject.
     * @param msgSubject Subject replacement from the alert record.
     * @return Subject line to assign to notification.
     */
    private fun chooseSubject(alertSubject: String?, forAlerts: Boolean, msgSubject: String?): String? {
        // In scan forAlerts comes from replace_subject == 1, so 1 returns subject_replacement and
        // any other value keeps the message's own subject.
        return if (forAlerts == true) {
            msgSubject
        } else {
            alertSubject
        }
    }

    /**
     * Uncached lookup of one alert's schedule rows, sorted by fireOrder descending. It returns
     * null when the query yields no cursor or no rows, so callers treat both as no schedules. The
     * use block closes the cursor on every path, including the early return. If the database
     * cannot be opened, the error is logged and the rows collected so far are returned, which is
     * null when the failure came before the list was created.
     */
    private fun getSchedules(id: String): List<ContentValues>? {
        var schedules: Vector<ContentValues>? = null
        try {
            contentResolver.query(
                AlertDatabase.scheduleTableUri,
                null,
                "alert_id=?",
                arrayOf(id),
                "fireOrder DESC"
            ).use { cursor ->
                if (cursor == null || cursor.count == 0) {
                    Log.i(TAG, "No schedules")
                    return null
                }
                val rows = Vector<ContentValues>(cursor.count)
                schedules = rows
                Log.i(TAG, "Schedules: " + cursor.count)
                while (cursor.moveToNext()) {
                    val cv = ContentValues()
                    DatabaseUtils.cursorRowToContentValues(cursor, cv)
                    rows.add(cv)
                }
            }
            return schedules
        } catch (e: SQLiteCantOpenDatabaseException) {
            Logger.error(TAG, "Cannot open DB, app moved to external storage? No permission? " + e.message)
            e.printStackTrace()
        }
        return schedules
    }

    /**
     * Uncached lookup of one alert's trigger rows, sorted by fireOrder descending, returned as
     * ContentValues, or null for no cursor or no rows. Unlike getSchedules it does not catch
     * database errors, so they reach the caller, matchesTriggers or dumpAlerts.
     */
    private fun getTriggers(id: String): List<ContentValues>? {
        val cursor = contentResolver.query(
            AlertDatabase.triggerTableUri,
            null,
            "alert_id=?",
            arrayOf(id),
            "fireOrder DESC"
        )
        val triggers: Vector<ContentValues>
        // use closes the cursor on both the early return and the normal path.
        cursor.use { cursor ->
            if (cursor == null || cursor.count == 0) {
                Log.i(TAG, "No triggers")
                return null
            }
            /* Count and set up list */
            triggers = Vector(cursor.count)
            Log.i(TAG, "Triggers: " + cursor.count)
            while (cursor.moveToNext()) {
                val cv = ContentValues()
                DatabaseUtils.cursorRowToContentValues(cursor, cv)
                triggers.add(cv)
            }
        }
        return triggers
    }

    private fun matchesTriggerType(triggerCondition: Int, matchString: String): Boolean {
        // The codes are the trigger types of AlertTriggerWriter.TriggerFormatter: 0 domain,
        // 1 account, 2 sender, 3 subject, 4 recipient, 6 priority, 7 phone number, 8 SMS text,
        // 9 sender is a contact, 10 email body, 11 sender is a starred contact, 12 folder. SMS
        // text and email body share the body check. Code 5, and any code not listed, never
        // matches. matchCallback must already be set, which scan does before any alert is checked.
        return when (triggerCondition) {
            0 -> matchCallback!!.matchesDomain(matchString)
            1 -> matchCallback!!.matchesAccount(matchString)
            2 -> matchCallback!!.matchesSender(matchString)
            3 -> matchCallback!!.matchesSubject(matchString)
            4 -> matchCallback!!.matchesRecipient(matchString)
            6 -> matchCallback!!.matchesPriority()
            7 -> matchCallback!!.matchesPhoneNumber(matchString)
            8, 10 -> matchCallback!!.matchesBody(matchString)
            9 -> matchCallback!!.isSenderInContacts()
            11 -> matchCallback!!.isSenderStarred()
            12 -> matchCallback!!.matchesFolder(matchString)
            else -> false
        }
    }

    /**
     * True when this manager is bound to the profile stored under active_profile_id, which is read
     * fresh each time with 1 as the default. Before the first openCursor profileId is 0, so with
     * no stored value the first scan sees a mismatch and opens the cursor.
     */
    private val isActiveProfile: Boolean
        get() = profileId == preferences.getInt("active_profile_id", 1)

    /**
     * Checks whether the current time lies within one of the alert's schedules.
     * An alert without schedules is always within schedule.
     */
    private fun isWithinSchedule(alertId: Int, alertName: String?): Boolean {
        // Reading the cacheAlerts preference on every call means a change to it takes effect on
        // the next alert check, without reopening the cursor.
        val schedules: List<ContentValues>?
        cacheAlerts = preferences.getBoolean("cacheAlerts", true)
        if (cacheAlerts) {
            // In cached mode a table that was never built means every alert passes the schedule
            // check.
            if (schedulesByAlert == null) {
                Logger.info(TAG, "No alert schedules cached [$alertName]")
                return true
            }
            schedules = schedulesByAlert!![alertId]
        } else {
            Logger.debug(TAG, "Not using cached schedule")
            schedules = getSchedules(alertId.toString())
        }
        if (schedules == null) {
            Logger.info(TAG, "Alert [$alertName] has no schedules")
            return true
        }
        Logger.info(TAG, "Alert [$alertName] num schedules: " + schedules.size)
        // Schedules are alternatives: the first one containing the current time accepts the alert,
        // and the alert is rejected only when none does. Every schedule row must hold startHour,
        // startMin, endHour, endMin and days, as !! throws on a missing one.
        for (schedule in schedules) {
            val startHour = schedule.getAsInteger("startHour")!!
            val startMin = schedule.getAsInteger("startMin")!!
            val endHour = schedule.getAsInteger("endHour")!!
            val endMin = schedule.getAsInteger("endMin")!!
            val days = schedule.getAsInteger("days")!!
            if (ViewFactory.AppInfoHelper.isWithinSchedule(startHour, startMin, endHour, endMin, days)) {
                return true
            }
        }
        Logger.info(TAG, "Not alerting -- outside schedule: $alertId")
        return false
    }

    /**
     * Decides whether the message satisfies one alert's triggers under its trigger_mode: 0 needs
     * every trigger to match and stops at the first miss, 1 needs one match and stops at the first
     * hit. An alert with no trigger rows, or cached mode with no table built, always matches.
     * Example: mode 1 with results [false, true] returns true on the second row, and mode 1 with
     * [false, false] falls through and returns false. Any other mode never exits early and ends
     * with false.
     */
    private fun matchesTriggers(alertId: Int, alertName: String?, triggerMode: Int): Boolean {
        val triggers: List<ContentValues>?
        cacheAlerts = preferences.getBoolean("cacheAlerts", true)
        if (cacheAlerts) {
            if (triggersByAlert == null) {
                Logger.info(TAG, "There are no triggers")
                return true
            }
            triggers = triggersByAlert!![alertId]
        } else {
            Logger.debug(TAG, "Not using cached triggers")
            triggers = getTriggers(alertId.toString())
        }
        if (triggers == null) {
            Logger.info(TAG, "Alert [$alertName] has no triggers")
            return true
        }
        for (trigger in triggers) {

            /* Compare and decide whether to notify */
            val triggerType = trigger.getAsInteger("triggerType")!!
            // triggerValue is required even for types whose check ignores it, such as priority or
            // contact checks; a null value throws here.
            val triggerValue = trigger.getAsString("triggerValue")!!
            val matchFound = matchesTriggerType(triggerType, triggerValue)

            /* Apply trigger condition logic: 0 requires all triggers, 1 any trigger */
            if (!matchFound && triggerMode == 0) {
                return false
            }
            if (matchFound && triggerMode == 1) {
                return true
            }
            Logger.info(TAG, "[OK] Alert matched with trigger: $triggerValue")
        }

        /* If none of the application of triggers returned then it means
         * the alert should occur. Otherwise, default to false.
         */
        return triggerMode == 0
    }

    /**
     * Whether the message body may be retrieved for the alert.
     *
     * @param values
     * @return `true`
     */
    private fun canFetchBody(values: ContentValues): Boolean {
        return true
    }

    /**
     * Inserts a record into the notification table. Text values are stored
     * encrypted.
     *
     * @return row ID of the new record, or -1 if the insert failed
     */
    private fun saveAlertRecord(
        context: Context, type: Int,
        senderName: String?, replyTo: String?,
        accountId: Int,
        data2Gate: String?, data2Value: String?,
        data3Value: String?, body: String?, buffer: String?,
        folderName: String?, messageId: String?,
        changeKey: String?
    ): Int {
        // Stays -1 unless the insert returns a URI; scan passes this value unchanged to the
        // address writer and the notification.
        var result = -1
        val contentResolver = context.contentResolver
        val alertRecordValues = ContentValues()
        // The manager's bound profile name at the time of the insert, as set by init or the last
        // openCursor.
        alertRecordValues.put("profileName", profileName)
        alertRecordValues.put("accountId", accountId)
        // Epoch milliseconds of when the record is saved, not of when the message was sent.
        alertRecordValues.put("date", System.currentTimeMillis())
        // data2 holds the sender and data4 the subject, as their readers expect.
        if (!TextUtils.isEmpty(data2Gate)) {
            // Each text value is encrypted with the NOTIFICATION seed before storing. A null or
            // empty value is left out of the row, and an encryption failure is only printed, so
            // that column is also left out while the insert still goes ahead.
            try {
                alertRecordValues.put(
                    "data2",
                    HexAesCipher.encrypt(this.context, CipherSeeds.NOTIFICATION, data2Gate!!)
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        if (!TextUtils.isEmpty(data2Value)) {
            try {
                alertRecordValues.put(
                    "data4",
                    HexAesCipher.encrypt(this.context, CipherSeeds.NOTIFICATION, data2Value!!)
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // scan passes the results of getBody, getHtmlBody and getBodyText(true) as data3Value,
        // body and buffer, so the data3, body and accessoryBody columns hold those three in turn.
        if (!TextUtils.isEmpty(data3Value)) {
            try {
                alertRecordValues.put(
                    "data3",
                    HexAesCipher.encrypt(this.context, CipherSeeds.NOTIFICATION, data3Value!!)
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        if (!TextUtils.isEmpty(body)) {
            try {
                alertRecordValues.put(
                    "body",
                    HexAesCipher.encrypt(this.context, CipherSeeds.NOTIFICATION, body!!)
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        if (!TextUtils.isEmpty(buffer)) {
            try {
                alertRecordValues.put(
                    "accessoryBody",
                    HexAesCipher.encrypt(this.context, CipherSeeds.NOTIFICATION, buffer!!)
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // These columns are stored as given, without encryption; a null String is stored as SQL
        // NULL.
        alertRecordValues.put("folder", folderName)
        alertRecordValues.put("msgId", messageId)
        // A new record always starts with remoteId 0.
        alertRecordValues.put("remoteId", 0)
        alertRecordValues.put("senderName", senderName)
        alertRecordValues.put("replyTo", replyTo)
        // type receives the manager's accountId from scan, the same value that picks messageType 1
        // alerts in openCursor when it is 1.
        alertRecordValues.put("type", type)
        alertRecordValues.put("changeKey", changeKey)

        val uri = contentResolver.insert(
            AlertDatabase.notificationTableUri,
            alertRecordValues
        )

        /* Get row ID from returned URI */
        if (uri != null) {
            // The provider's returned URI ends in the new row ID, so a last segment of "42" yields
            // 42; toInt throws NumberFormatException on a non-numeric segment.
            val rowId = uri.lastPathSegment
            result = rowId!!.toInt()
        } else {
            Log.e(TAG, "failed: $alertRecordValues")
        }
        return result
    }

    /* Messaging pause; never set */
    private val isPaused: Boolean
        get() = false

    /**
     * Closes and drops the alert cursor. A cursor that is already closed is only logged and kept,
     * which openCursor tolerates because it checks isClosed before closing. The caches are left as
     * they are until the next openCursor rebuilds them.
     */
    fun closeCursor() {
        if (alertCursor != null) {
            if (alertCursor!!.isClosed) {
                Log.w(TAG, "cursor already closed")
            } else {
                alertCursor!!.close()
                alertCursor = null
            }
        }
    }

    /**
     * Binds the manager to the active profile, reloads its alerts and rebuilds the trigger and
     * schedule caches from the new cursor; scan calls it on a profile switch or after an observer
     * flagged a change. If the profile name lookup fails, the previous name is kept. When the
     * query yields no alerts, the caches from the previous load stay in place, and scan returns
     * early because the cursor is empty.
     */
    fun openCursor() {
        profileId = preferences.getInt("active_profile_id", 1)
        // This local string shadows the field from here on and is the selection argument of the
        // query.
        val profileId = profileId.toString()
        try {
            profileName = AlertDatabase.DefaultProfiles.profileName(context, profileId)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        Logger.debug(TAG, "Active Profile name: $profileName , profile ID: $profileId")
        Log.d(TAG, "alert manager open: Profile ID:$profileId")

        /* Close alert cursor to force re-caching of triggers and schedules. */
        if (alertCursor != null && !alertCursor!!.isClosed) {
            alertCursor!!.close()
            alertCursor = null
        }

        /* Select the profile's alerts for this manager's message type */
        val selection: String
        // accountId 1 selects SMS alerts, messageType 1, and any other value selects mail alerts,
        // messageType 0, matching the values of MatchCallback.getMessageType.
        selection = if (accountId == 1) {
            "profile_id=? AND messageType=1"
        } else {
            "profile_id=? AND messageType=0"
        }
        Logger.debug(TAG, "Caching alerts")
        alertCursor = contentResolver.query(
            AlertDatabase.alertTableUri,
            projection,
            selection,
            arrayOf(profileId),
            "fireOrder DESC"
        )
        // The caches are built only once the new cursor exists, since both walk it; the observers
        // are attached to each newly opened cursor.
        if (alertCursor != null && alertCursor!!.count != 0) {
            Log.i(TAG, "Alarms: " + alertCursor!!.count)
            cacheTriggers()
            cacheSchedules()
            // Both observers only raise pendingUpdate, so nothing is requeried on the observer's
            // thread and the reload waits for the next scan. deliverSelfNotifications returning
            // true lets notifications caused by this observer set the flag too.
            alertCursor!!.registerContentObserver(object : ContentObserver(handler) {
                /**
                 * @return `true`
                 */
                override fun deliverSelfNotifications(): Boolean {
                    return true
                }

                override fun onChange(selfChange: Boolean) {
                    Logger.debug(TAG, "AlertManager: pending update")
                    pendingUpdate = true
                }
            })
            // Fires when the cursor's data set changes and marks the same pending reload.
            alertCursor!!.registerDataSetObserver(object : DataSetObserver() {
                override fun onChanged() {
                    Logger.debug(TAG, "AlertManager: pending update")
                    pendingUpdate = true
                    super.onChanged()
                }
            })
        } else {
            Log.e(TAG, "No alarms")
        }
    }

    /**
     * Checks the profile's alerts against the message provided by `callback`
     * and records and notifies the matching ones.
     */
    fun scan(callback: MatchCallback) {
        // A different active profile means the cursor and caches describe the wrong alerts, so
        // they are rebuilt before anything else; for any active id other than 0 this also performs
        // the first load, since profileId starts at 0.
        if (!isActiveProfile) {
            Logger.warn(TAG, "Alert profile not current: switching")
            closeCursor()
            openCursor()
        }
        if (isPaused) {
            return
        }
        // Dumping runs before the pending reload below, so it shows the cursor as it stood before
        // this scan's refresh and needs the cursor to be open.
        val dumpAlerts = preferences.getBoolean("logAlerts", false)
        if (dumpAlerts) {
            dumpAlerts()
        }
        Logger.debug(TAG, "Alert scan: start: Profile = $profileName:$profileId")
        // Set by the cursor observers. The cursor is rebuilt here, so changes take effect at the
        // start of the next scan, not when they happen. The flag is cleared before the reopen.
        if (pendingUpdate) {
            pendingUpdate = false
            closeCursor()
            openCursor()
        }

        /* Assign match callback */
        matchCallback = callback

        /* Check alerts */
        if (alertCursor == null || alertCursor!!.count == 0) {
            Logger.warn(TAG, "AlertManager: no alerts")
            return
        }
        var match: Boolean
        var alertId: Int
        var alertName: String?
        var senderAddress: String?
        var enabledState: Int
        var triggerMode: Int
        // Rewind, since cache building and dumping leave the cursor past its last row.
        alertCursor!!.moveToPosition(-1)
        var result: Int
        while (alertCursor!!.moveToNext()) {
            alertId = alertCursor!!.getInt(
                alertCursor!!.getColumnIndexOrThrow("_id")
            )
            // A failure reading the name is printed and the name is treated as empty, so the alert
            // is still checked.
            alertName = try {
                alertCursor!!.getString(
                    alertCursor!!.getColumnIndexOrThrow("name")
                )
            } catch (e: Exception) {
                e.printStackTrace()
                ""
            }
            Logger.info(TAG, "Checking alert [$alertName]")

            /* If disabled don't trigger message forward */
            enabledState = alertCursor!!.getInt(
                alertCursor!!.getColumnIndexOrThrow("enabled")
            )
            // enabled is read as a state: 0 skips the alert, 2 ends the whole scan once the alert
            // matches without notifying, 3 notifies and goes on to later alerts, and any other
            // non-zero value notifies and then ends the scan.
            if (enabledState == 0) {
                Logger.debug(TAG, "Alert disabled by user")
                continue
            }

            /* Schedule check */
            if (!isWithinSchedule(alertId, alertName)) {
                Logger.info(TAG, "alert not scheduled: $alertName:$alertId")
                continue
            }
            Logger.info(TAG, "Applying alert: $alertName")

            /* Any check */
            triggerMode = alertCursor!!.getInt(
                alertCursor!!.getColumnIndexOrThrow("trigger_mode")
            )
            // Triggers are checked only after the schedule passes, so an alert outside its
            // schedule costs no trigger checks.
            match = matchesTriggers(alertId, alertName, triggerMode)
            if (!match) {
                Logger.info(TAG, "alert [$alertName] does not match")
                continue
            }
            Logger.info(TAG, "Alert [$alertName] matches")

            // Because alerts are walked in fireOrder descending, a matching alert in state 2 hides
            // every alert below it for this message.
            if (enabledState == 2) {
                Logger.debug(TAG, "Alert triggered, but set to ignore")
                break
            }
            // The contact filters are global preferences, checked only for an alert that matched;
            // the starred filter wins when both are on. A sender that fails ends the scan rather
            // than skipping to the next alert, and later alerts would test the same address
            // anyway.
            val contactsOnly = preferences.getBoolean("contacts_only", false)
            val starredContactsOnly = preferences.getBoolean("starred_contacts_only", false)
            val fromContact = if (starredContactsOnly) {
                ContactLookup.isStarredContact(context, callback.getAddress())
            } else if (contactsOnly) {
                ContactLookup.isInVisibleGroup(context, callback.getAddress())
            } else {
                true
            }
            if (!fromContact) {
                Logger.debug(
                    TAG,
                    "Not sending notification: " +
                        if (starredContactsOnly) "Sender not starred contact" else "Sender not contact"
                )
                break
            }

            /* Alert may replace the sender shown, which defaults to replyTo or the sender's name */
            var sender: String? = callback.getReplyTo()
            // An empty or null replyTo falls back to the sender name; the alert's
            // sender_replacement can still override either below.
            if (TextUtils.isEmpty(sender)) {
                sender = callback.getSenderName()
            }
            val useReplyTo = alertCursor!!.getInt(
                alertCursor!!.getColumnIndexOrThrow("replace_sender")
            ) == 1
            val senderPref = alertCursor!!.getString(
                alertCursor!!.getColumnIndexOrThrow("sender_replacement")
            )
            senderAddress = chooseSender(sender, useReplyTo, senderPref)
            val subject = callback.getSubject()
            // replace_subject works like replace_sender: 1 takes subject_replacement, even when
            // that column is null.
            val useOriginalSubject = alertCursor!!.getInt(
                alertCursor!!.getColumnIndexOrThrow("replace_subject")
            ) == 1
            val subjectReplacement = alertCursor!!.getString(
                alertCursor!!.getColumnIndexOrThrow("subject_replacement")
            )
            val chosenSubject = chooseSubject(subject, useOriginalSubject, subjectReplacement)

            /* Create ContentValues to hold alert rules for processing the mail message */
            val values = ContentValues()
            val messageType = callback.getMessageType()
            // getFolderName must be non-null for every matched alert, SMS ones included, since !!
            // runs before the SMS branch.
            val folder = callback.getFolderName()!!

            val isLoggerAdd = callback.getAction()
            val sName = callback.getAddress()!!
            // Action 1 ends the scan after one SMS notification: no record is saved, no addresses
            // are written and later alerts are not checked. values is still empty here, because
            // the alert row is copied into it only further down, and chosenSubject must be
            // non-null.
            if (isLoggerAdd == 1) {
                Log.d(TAG, "scan: starting to trigger sms")
                messageSender.showSmsNotification(profileName, "alertName", values, 1, senderAddress, sName, chosenSubject!!, chosenSubject, messageType, "trsting", null)
                return
            }
            // Defaults kept when the message cannot be read as a MimeMessage: no recipients, empty
            // ids and an empty mailbox name.
            var cc: Array<Address>? = null
            var to: Array<Address>? = null
            var changeKey: String? = ""
            var messageID: String? = ""
            var mbox = ""
            try {
                Logger.debug(
                    TAG,
                    "calling mMatchCallback.getMessage() = " + callback.getSenderName()
                )
                // A null message, or one that is not a MimeMessage, throws on this cast, and the
                // catch keeps the defaults above.
                val message: MimeMessage = callback.getMessage() as MimeMessage
                to = message.getRecipients(Message.RecipientType.TO)
                cc = message.getRecipients(Message.RecipientType.CC)
                val headers = message.getHeader("ChangeKey")
                // The ChangeKey header is taken only when exactly one exists; none or several
                // leave it empty.
                if (headers != null && headers.size == 1) {
                    changeKey = headers[0]
                }
                Logger.debug(TAG, "calling mime.getMessageId")
                // An empty Message-ID falls back to the Content-ID, which can itself be null.
                messageID = message.getMessageID()
                if (TextUtils.isEmpty(messageID)) {
                    messageID = message.getContentID()
                }
                Logger.debug(TAG, "calling getName() on folder")
                // mbox is the name of the Message's own folder, while the folder name from
                // getFolderName goes separately to showNotification.
                val folder = callback.getMessage()?.folder
                if (folder != null) {
                    mbox = folder.name
                }
            } catch (e: Exception) {
                Logger.error(TAG, e.message)
                e.stackTrace
            }

            /* Copy the alert row into the values */
            DatabaseUtils.cursorRowToContentValues(alertCursor, values)

            /* Retrieve some message content */
            val body: String?
            val buffer: String?
            val data4: String?
            if (canFetchBody(values)) {
                // body must be non-null for the notification below to be shown; the record is
                // saved either way.
                body = callback.getBody()
                buffer = callback.getBodyText(true)
                data4 = callback.getHtmlBody()
            } else {
                Logger.debug(TAG, "Email body retrieval disabled")
                data4 = ""
                buffer = ""
                body = ""
            }

            /* Save alert in an encrypted database */
            result = saveAlertRecord(
                context, accountId,
                senderAddress, sName, callback.getAccountId(),
                senderAddress,
                chosenSubject, body, data4, buffer,
                mbox, messageID, changeKey
            )

            /* Save the TO and CC recipients */
            AlertDatabase.EmailAddressWriter.writeAddresses(context, result, to, cc)

            // The dispatcher gets the message before showNotification, even when a null body means
            // no notification follows.
            messageSender.setMessage(callback.getMessage())
            // This local holds the alert row's name column and shadows the field, which is why the
            // profile name is passed as this.profileName.
            val profileName = values.getAsString("name")
            if (body != null) {
                /* Send the original or replacement subject */
                messageSender.showNotification(
                    this.profileName, profileName!!, values, result, isLoggerAdd, senderAddress,
                    sName, chosenSubject, body, buffer ?: "", callback.getAccountId(), mbox, messageID ?: "",
                    folder, callback.getEwsDriver(), false, callback.getFolderId()
                )
            }

            /* Only alerts with enabled state 3 let the scan go on to further alerts. */
            if (enabledState != 3) {
                // Any other state leaves the loop after the first notified alert.
                break
            }
            Logger.debug(TAG, "Non final alert triggered, applying more alerts")
        }
        Logger.info(TAG, "Alert scan: complete")
    }

    /**
     * The message being checked, as AlertManager reads it: its content, the account it came from,
     * and one check per trigger type (see matchesTriggerType). One instance serves a whole scan;
     * clear() drops the previous message's data.
     */
    interface MatchCallback {
        fun clear()
        fun setMessage(message: Message?)
        /**
         * scan casts the result to MimeMessage for recipients and ids, reads the name of its
         * folder, and hands it to the dispatcher.
         */
        fun getMessage(): Message?
        fun getSubject(): String?
        fun getBody(): String?
        fun getBodyText(getHtml: Boolean): String?
        fun getHtmlBody(): String?
        fun getSenderName(): String?
        fun getReplyTo(): String?
        fun setAddress(address: String?)
        /**
         * Used as the address for the contact filters and, asserted non-null, stored as the
         * replyTo column of the record and passed to both notification paths.
         */
        fun getAddress(): String?

        /** 0 for mail, 1 for SMS: the messageType of the alerts and of the notification row. */
        fun getMessageType(): Int

        /** 1 sends the alert down the SMS notification path. */
        fun getAction(): Int
        /**
         * Required non-null by scan for each matched alert and passed to showNotification as its
         * folder argument.
         */
        fun getFolderName(): String?
        fun getFolderId(): String?
        fun setAccountName(accountName: String?)
        fun setAccountId(accountId: Int)

        /** The account row the message came from (0 for SMS). */
        fun getAccountId(): Int
        fun setClientPackageName(clientPackageName: String?)
        fun getClientPackageName(): String?
        fun setSpamFolderName(spamFolderName: String?)
        fun getSpamFolderName(): String?

        /** The EWS connection of the account, for auto-responses; null for other accounts. */
        fun getEwsDriver(): EwsDriver?

        fun matchesDomain(domain: String?): Boolean
        fun matchesAccount(account: String?): Boolean
        fun matchesSender(email: String?): Boolean
        fun matchesSubject(subjectTrigger: String?): Boolean
        fun matchesRecipient(recipient: String?): Boolean
        /**
         * The priority, contact and starred checks take no argument, so the value stored with
         * those trigger types never reaches the callback.
         */
        fun matchesPriority(): Boolean
        fun matchesPhoneNumber(number: String?): Boolean
        fun matchesBody(bodyTrigger: String?): Boolean
        fun isSenderInContacts(): Boolean
        fun isSenderStarred(): Boolean
        /**
         * Non-null because matchesTriggers asserts every trigger value before calling in.
         */
        fun matchesFolder(folder: String): Boolean
    }

    companion object {
        /**
         * Full class name, used as the tag for both Logger and Log calls.
         */
        private val TAG = AlertManager::class.java.name

        /** Projection for alert and trigger queries; null selects all columns.  */
        private val projection: Array<String>? = null
    }

    /**
     * Only sets up collaborators; the cursor and caches are loaded later by openCursor, which the
     * first scan triggers. profileName must be non-null here, as !! throws otherwise, and
     * profileId is still 0 in the log line.
     */
    init {
        contentResolver = mContext.contentResolver
        preferences = PreferenceManager.getDefaultSharedPreferences(mContext)
        this.profileName = profileName!!
        messageSender = NotificationDispatcher.getOrCreate(mContext)
        Log.d(TAG, "Active Profile name: ${this.profileName}:$profileId")
    }
}
