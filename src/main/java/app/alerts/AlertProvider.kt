/*
 * Serves twenty SQLite tables of one database through a content provider. Each request URI is
 * matched to a numeric code, the code picks a table, and the call runs against the writable
 * database that the inner helper creates, upgrades step by step or rebuilds. Queries return
 * cursors that watch the request URI. Deletes notify that URI at once, and updates do so when a
 * row changed. Inserts notify the new row's URI after 500 ms through a handler and a pending map,
 * which merges repeat requests for the same URI. Account changes also drop a cached count in
 * shared preferences. initUriMatcher must fill the shared matcher, in onCreate, before any request
 * arrives.
 */
package app.alerts

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.UriMatcher
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import android.database.sqlite.SQLiteQueryBuilder
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.preference.PreferenceManager
import android.util.Log
import app.backup.AppConfig
import app.backup.ViewFactory.AppInfoHelper
import app.backup.StringIds
import logging.Logger
import java.util.Hashtable

/**
 * Content provider backing the alert database tables.
 */
abstract class AlertProvider() : ContentProvider(), Handler.Callback {
    /**
     * Logging tag. It is the fully qualified name of AlertProvider itself, not of the concrete
     * subclass that is running.
     */
    private val tag = AlertProvider::class.java.name
    /**
     * Created without a Looper argument, so handleMessage runs on the looper of the thread that
     * constructs the provider. Delayed notifications queued by scheduleNotify arrive there.
     */
    private val handler = Handler(this)
    /**
     * Pending notifications keyed by URI string. An entry lives from scheduleNotify until
     * processNotifications removes it. While it is present, further requests for the same URI are
     * dropped. handleMessage reads it without the provider lock, and Hashtable synchronizes each
     * single call.
     */
    private val pendingUris = Hashtable<String, Uri>()

    /**
     * Debounces change notifications. The first request for a URI posts one delayed message and
     * records the URI. Later requests inside the window find the key and do nothing, so observers
     * see one notifyChange. Example: calls for an alert row URI at 0 ms and 200 ms give a single
     * notification near 500 ms. The method is synchronized on the provider like
     * processNotifications, so the check and the put cannot interleave with a removal.
     */
    @Synchronized
    private fun scheduleNotify(uri: Uri) {
        // Avoid scheduling multiple notifications for the same URI.
        if (!pendingUris.containsKey(uri.toString())) {
            // The message carries only the URI string in its bundle, and handleMessage uses that
            // string to look the Uri back up in pendingUris. what is set to 0 and is not read
            // there.
            val msg = Message()
            msg.what = 0
            val b = Bundle()
            val uriString = uri.toString()
            b.putString("uri", uriString)
            msg.data = b
            // The 500 ms delay is the window in which repeat requests for this URI are merged into
            // one.
            handler.sendMessageDelayed(msg, 500)
            pendingUris[uriString] = uri
        }
    }

    /**
     * Removes the account_count_cache key from the default preferences, so whoever reads it next
     * has to recount. It runs on every account insert, even a failed one, and on every account
     * delete. It also runs on account updates that change at least one row and include the hidden
     * column. apply changes the in-memory preferences at once and is not tied to any database
     * transaction.
     */
    private fun clearAccountCache() {
        // Drop the cached account count.
        PreferenceManager.getDefaultSharedPreferences(context)
            .edit()
            .remove("account_count_cache")
            .apply()
    }

    /**
     * Immediate notification, used by delete and update. The null observer means no observer is
     * excluded. Without a context nothing is sent.
     */
    private fun notifyUriChanged(uri: Uri) {
        context?.contentResolver?.notifyChange(uri, null)
    }

    /**
     * Runs from handleMessage when a delayed message fires. A null uri means the string in the
     * message had no entry in pendingUris, so it is logged and nothing is sent. Removing the entry
     * after notifyChange lets the URI be scheduled again: a request arriving after this point
     * starts a new 500 ms window.
     */
    @Synchronized
    private fun processNotifications(uri: Uri?) {
        if (null == uri) {
            Logger.error(tag, "processNotifications: Null uri")
            return
        }
        val ctx = context ?: return
        ctx.contentResolver.notifyChange(uri, null)
        pendingUris.remove(uri.toString())
    }

    /**
     * Fills the enabled column from soundType for every row of the given table. soundType 1 gives
     * enabled 0, and any other value, such as 0 or 2, gives 1. Step 18 calls it after adding the
     * enabled columns, so those ALTERs must come first. A failed row update is logged and the loop
     * moves on. A missing _id or soundType column throws out of step 18, which has no try.
     */
    private fun migrateSoundEnabled(db: SQLiteDatabase, table: String) {
        val builder = SQLiteQueryBuilder()
        builder.setTables(table)
        // A null cursor leaves the table unchanged.
        val c = builder.query(db, null, null, null, null, null, null) ?: return
        c.use {
            while (c.moveToNext()) {
                val recordID = c.getString(c.getColumnIndexOrThrow("_id"))
                val type = c.getInt(c.getColumnIndexOrThrow("soundType"))
                val values = ContentValues()
                if (type == 1) values.put("enabled", 0)
                else values.put("enabled", 1)
                // The row is matched by its _id read as text. One updated row per id is expected,
                // and any other count is only logged.
                val cnt = db.update(table, values, "_id=?", arrayOf(recordID))
                if (cnt != 1) {
                    Log.e(tag, "database upgrade error: $values")
                    continue
                }
            }
        }
    }

    /**
     * Applies the soundType-to-enabled rule to the three tables that have both columns, in the
     * order alert, batteryAlert, data.
     */
    private fun migrateSoundTables(db: SQLiteDatabase) {
        migrateSoundEnabled(db, "alert")
        migrateSoundEnabled(db, "batteryAlert")
        migrateSoundEnabled(db, "data")
    }

    /**
     * For each row whose flagColumnH value is 0, this turns on overrideNotifications and turns off
     * showSystemTray, showPopup and flagColumnK. Rows with any other value keep their column
     * defaults. Booleans in ContentValues are written as 1 and 0. Step 8 calls it on alert,
     * batteryAlert and data right after adding those columns. Any exception, such as a missing
     * column, lands in step 8's catch, and the step still advances to version 9. whereClause must
     * hold exactly one ? for the row's _id.
     */
    private fun migrateNotificationTable(
        db: SQLiteDatabase,
        table: String,
        whereClause: String
    ) {
        val c = db.query(table, null, null, null, null, null, null)
        c.use {
            while (c.moveToNext()) {
                val recordID = c.getString(c.getColumnIndexOrThrow("_id"))
                if (c.getInt(c.getColumnIndexOrThrow(AlertDatabase.DefaultAlerts.flagColumnH)) == 0) {
                    val values = ContentValues()
                    values.put("overrideNotifications", true)
                    values.put("showSystemTray", false)
                    values.put("showPopup", false)
                    values.put(AlertDatabase.DefaultAlerts.flagColumnK, false)
                    val cnt = db.update(table, values, whereClause, arrayOf(recordID))
                    // Zero rows updated is logged at info level, and the loop goes on with the
                    // next row.
                    if (cnt <= 0) {
                        Log.i(tag, "upgrade error: $values")
                        continue
                    }
                }
            }
        }
    }

    /**
     * Deletes the rows matching selection from the table picked by the URI code and returns the
     * count SQLite reports. A null selection removes every row. Each matched branch notifies the
     * request URI immediately, not through the delayed path, even when nothing was deleted. An
     * unmatched URI, including one with an appended row id, returns -1 and sends no notification.
     */
    override fun delete(
        uri: Uri, selection: String?, selectionArgs: Array<String>?
    ): Int {
        // uriMatcher lives in the companion object and is filled by initUriMatcher. It must be set
        // before the first request, or the !! throws.
        val cnt = when (uriMatcher!!.match(uri)) {
            1 -> {
                dbHelper!!.writableDatabase
                    .delete("batteryAlert", selection, selectionArgs).also {
                        notifyUriChanged(uri)
                    }
            }
            2 -> {
                // Account deletes also clear the cached account count before observers are told. A
                // listener that reads preferences after the notification therefore finds the key
                // already gone.
                dbHelper!!.writableDatabase
                    .delete("account", selection, selectionArgs).also {
                        clearAccountCache()
                        notifyUriChanged(uri)
                    }
            }
            3 -> {
                dbHelper!!.writableDatabase.delete("folder", selection, selectionArgs)
                    .also {
                        notifyUriChanged(uri)
                    }
            }
            4 -> {
                dbHelper!!.writableDatabase.delete("history", selection, selectionArgs)
                    .also {
                        notifyUriChanged(uri)
                    }
            }
            5 -> {
                dbHelper!!.writableDatabase.delete("profile", selection, selectionArgs)
                    .also {
                        notifyUriChanged(uri)
                    }
            }
            6 -> {
                dbHelper!!.writableDatabase.delete("alert", selection, selectionArgs)
                    .also {
                        notifyUriChanged(uri)
                    }
            }
            7 -> {
                dbHelper!!.writableDatabase.delete("trigger", selection, selectionArgs)
                    .also {
                        notifyUriChanged(uri)
                    }
            }
            8 -> {
                dbHelper!!.writableDatabase.delete("schedule", selection, selectionArgs)
                    .also {
                        notifyUriChanged(uri)
                    }
            }
            9 -> {
                // message (code 9) and msg (code 16) have the same columns but are separate
                // tables, and each code deletes only from its own.
                dbHelper!!.writableDatabase.delete("message", selection, selectionArgs)
                    .also {
                        notifyUriChanged(uri)
                    }
            }
            10 -> {
                dbHelper!!.writableDatabase.delete("ews", selection, selectionArgs)
                    .also {
                        notifyUriChanged(uri)
                    }
            }
            11 -> {
                dbHelper!!.writableDatabase.delete("data", selection, selectionArgs)
                    .also {
                        notifyUriChanged(uri)
                    }
            }
            12 -> {
                dbHelper!!.writableDatabase.delete("popup", selection, selectionArgs)
                    .also {
                        notifyUriChanged(uri)
                    }
            }
            13 -> {
                dbHelper!!.writableDatabase.delete("vibrate", selection, selectionArgs)
                    .also {
                        notifyUriChanged(uri)
                    }
            }
            14 ->
            {
                dbHelper!!.writableDatabase.delete("autoRespond",selection, selectionArgs)
                    .also{
                        notifyUriChanged(uri)
                    }
            }
            15 -> {
               dbHelper!!.writableDatabase
                    .delete("notification", selection, selectionArgs).also {
                        notifyUriChanged(uri)
                    }
            }
            16 -> {
                dbHelper!!.writableDatabase.delete("msg", selection, selectionArgs).also {
                    notifyUriChanged(uri)
                }
            }
            17 -> {
                dbHelper!!.writableDatabase.delete("canned", selection, selectionArgs).also {
                    notifyUriChanged(uri)
                }
            }
            18 -> {
                dbHelper!!.writableDatabase.delete("email", selection, selectionArgs).also {
                    notifyUriChanged(uri)
                }
            }
            19 -> {
                dbHelper!!.writableDatabase.delete("contact", selection, selectionArgs).also {
                    notifyUriChanged(uri)
                }
            }
            20 -> {
                dbHelper!!.writableDatabase.delete("whitelist", selection, selectionArgs).also {
                    notifyUriChanged(uri)
                }
            }
            else -> {
                // The logged value is the match result, which is -1 (NO_MATCH) for every path not
                // registered in initUriMatcher.
                Log.i(tag, "Error: " + uriMatcher!!.match(uri))
                return -1
            }
        }

        return cnt
    }

    /**
     * Opens AppConfig.DATABASE_NAME at schema version 59. That number must equal the target of the
     * last step in upgradeSteps (58 -> 59). Raising it needs a new step and matching CREATE
     * statements, so fresh installs and upgraded installs end with the same columns.
     */
    private inner class DatabaseHelper(ctx: Context?) :
        SQLiteOpenHelper(ctx, AppConfig.DATABASE_NAME, null, 59) {

        /**
         * batteryAlert schema at version 59. Five flag column names come from
         * AlertDatabase.BatteryAlertLabels, so renaming one there changes this statement but not
         * existing databases, whose columns keep the names they were created with.
         */
        private val CREATE_BATTERY_ALERT = "CREATE TABLE batteryAlert (_id INTEGER PRIMARY KEY AUTOINCREMENT, overrideSilent INTEGER DEFAULT 0, overrideVolume INTEGER DEFAULT 0, soundFile TEXT, soundType INTEGER DEFAULT 0, displayName TEXT, vibrateId TEXT DEFAULT '1', accessoryVibrateId TEXT DEFAULT '1', vibrateOnSound INTEGER DEFAULT 1, accessoryIsVibrate INTEGER DEFAULT 1, triggerLevel INTEGER DEFAULT 0, active INTEGER DEFAULT 0, overrideNotifications INTEGER DEFAULT 0, showPopup INTEGER DEFAULT 0, showSystemTray INTEGER DEFAULT 0, " +
                AlertDatabase.BatteryAlertLabels.flagColumnD + " INTEGER DEFAULT 0, " +
                AlertDatabase.BatteryAlertLabels.flagColumnE + " INTEGER DEFAULT 0, " +
                AlertDatabase.BatteryAlertLabels.flagColumnA + " INTEGER DEFAULT 0, " +
                AlertDatabase.BatteryAlertLabels.flagColumnB + " INTEGER DEFAULT 0, " +
                AlertDatabase.BatteryAlertLabels.flagColumnC + " INTEGER DEFAULT 0, showAccessory INTEGER DEFAULT 0, enabled INTEGER DEFAULT 1);"
        /**
         * account schema. The column named by AlertDatabase.AccountColumns.accountTag sits among
         * the literal ones. repairObsoleteDb copies every column of the old table into this one,
         * so an old column that is missing here makes that row's insert fail.
         */
        private val CREATE_ACCOUNT = "CREATE TABLE account (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER DEFAULT 0, serverType INTEGER DEFAULT 0, description TEXT, domain TEXT, userName TEXT, password TEXT, checkInterval INTEGER DEFAULT 0, serviceUrl TEXT, clientPackageName TEXT, secondaryClientPackageName TEXT, primaryFolderId INTEGER DEFAULT 1, primaryFolderName TEXT, archiveFolderId INTEGER DEFAULT -1, archiveFolderName TEXT, spamFolderId INTEGER DEFAULT -1, spamFolderName TEXT, host TEXT, smtp_host TEXT, smtp_port INTEGER, use_tls INTEGER DEFAULT 1, " +
                AlertDatabase.AccountColumns.accountTag +
                " INTEGER DEFAULT 0, accept_all_certs2 INTEGER DEFAULT 0, disable_auth_ntlm INTEGER DEFAULT 0, disable_auth_plain INTEGER DEFAULT 0, accept_all_certs_warnings INTEGER DEFAULT 0, hidden INTEGER DEFAULT 0, lastScanTime INTEGER DEFAULT 0, disconnects INTEGER DEFAULT 0, shownDisconnects INTEGER DEFAULT 1, wakelock INTEGER DEFAULT -1, emailAddress TEXT, icon INTEGER DEFAULT -1, use_password INTEGER DEFAULT 1);"
        /**
         * folder schema. For older databases, step 3 adds scan_state.
         */
        private val CREATE_FOLDER = "CREATE TABLE folder (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_id INTEGER DEFAULT 0, name TEXT, scanned INTEGER DEFAULT 0, msg_id TEXT, scan_state INTEGER DEFAULT 0, msg_count INTEGER DEFAULT 0);"
        /**
         * history schema. On upgraded databases, notification_id and alert_name come from steps 35
         * and 49.
         */
        private val CREATE_HISTORY = "CREATE TABLE history (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER DEFAULT 0, profile TEXT, alert_name TEXT, date INTEGER DEFAULT 0, sender TEXT, subject TEXT, overrode_silent INTEGER DEFAULT 0, notification_id INTEGER DEFAULT -1);"
        /**
         * days defaults to 127, the same default step 12 uses when it adds the column, so fresh
         * and upgraded rows agree.
         */
        private val CREATE_SCHEDULE = "CREATE TABLE schedule (_id INTEGER PRIMARY KEY AUTOINCREMENT, alert_id INTEGER, startHour INTEGER DEFAULT 0, startMin INTEGER DEFAULT 0, endHour INTEGER DEFAULT 0, endMin INTEGER DEFAULT 0, days INTEGER DEFAULT 127, fireOrder INTEGER DEFAULT 0);"
        /**
         * msg uses a TEXT _id instead of an autoincrement key. Inserting a duplicate _id fails,
         * and SQLiteDatabase.insert then returns -1 instead of throwing.
         */
        private val CREATE_MSG = "CREATE TABLE msg (_id TEXT primary key, msg_id TEXT, account_id TEXT);"
        /**
         * message (URI code 9) is matched, dropped and written by the provider. It has the columns
         * of msg, with the same caller-supplied TEXT key.
         */
        private val CREATE_MESSAGE = "CREATE TABLE message (_id TEXT primary key, msg_id TEXT, account_id TEXT);"
        /**
         * Final popup schema, which already holds the columns steps 11 and 51 add.
         * insertDefaultPopupThemes fills it.
         */
        private val CREATE_POPUP = "CREATE TABLE popup (_id INTEGER PRIMARY KEY AUTOINCREMENT, desc TEXT, bg_color_end TEXT, bg_color_start TEXT, bg_file TEXT, bg_file_type INTEGER DEFAULT 0, corners INTEGER DEFAULT 0, bg_transparency TEXT, button_color TEXT, button_text_color TEXT, count_color INTEGER, overflow_light INTEGER, sender_text_color TEXT, sender_text_size INTEGER DEFAULT 23, separator_color TEXT, message_text_color TEXT, message_text_size INTEGER DEFAULT 20, subject_text_color TEXT, subject_text_size INTEGER DEFAULT 20, button_style INTEGER DEFAULT 0, button_row_style INTEGER DEFAULT 1);"
        /**
         * user_created defaults to 0, so every pattern seeded by insertDefaultVibrates is stored
         * with 0.
         */
        private val CREATE_VIBRATE = "CREATE TABLE vibrate (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, pattern TEXT, repeat_count INTEGER, repeat_index INTEGER, user_created INTEGER DEFAULT 0);"
        /**
         * Created by onCreate and by step 16.
         */
        private val CREATE_AUTO_RESPOND = "CREATE TABLE autoRespond (_id INTEGER PRIMARY KEY AUTOINCREMENT, alert_id INTEGER DEFAULT 0, response_date INTEGER DEFAULT 0, subject TEXT);"
        /**
         * Final notification schema. Step 20 creates it in this form, and the later notification
         * ALTER steps then meet columns that already exist.
         */
        private val CREATE_NOTIFICATION = "CREATE TABLE notification (_id INTEGER PRIMARY KEY AUTOINCREMENT, remoteId TEXT, replyTo TEXT, senderName TEXT, type INTEGER DEFAULT 0, msgId TEXT, folder TEXT, accountId INTEGER DEFAULT 0, data2 TEXT, data4 TEXT, data3 TEXT, body TEXT, accessoryBody TEXT, data1 TEXT, profileName TEXT, cancelled INTEGER DEFAULT 0, highPriority INTEGER DEFAULT 0, changeKey TEXT, date INTEGER DEFAULT 0, spam_status INTEGER DEFAULT 0, spam_confidence REAL DEFAULT 0.0, spam_reason INTEGER DEFAULT 0, markDeleted INTEGER DEFAULT 0);"
        /**
         * Only onCreate seeds it, with five replies. Step 23 creates the table empty.
         */
        private val CREATE_CANNED = "CREATE TABLE canned (_id INTEGER PRIMARY KEY AUTOINCREMENT, message TEXT, data1 TEXT, data2 TEXT);"
        /**
         * Created by onCreate and by step 36.
         */
        private val CREATE_EMAIL = "CREATE TABLE email (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, address TEXT, notificationId INTEGER DEFAULT -1, addressType INTEGER DEFAULT 0);"

        /**
         * Sets showAccessory to 1 on each row where any of flagColumnL, flagColumnK, flagColumnG,
         * flagColumnI and flagColumnJ equals 1. Rows where none does keep the column default 0.
         * Example: a row with K at 1 and the others at 0 gets showAccessory 1. Step 18 calls it
         * right after adding showAccessory. That step has no try, so a missing column other than
         * flagColumnI aborts the whole upgrade and the transaction rolls back.
         */
        private fun enableAccessoryForTable(
            db: SQLiteDatabase,
            table: String
        ) {
            // migrate all rows of the given table to have the show accessory flag
            val builder = SQLiteQueryBuilder()
            builder.setTables(table)
            val c = builder.query(db, null, null, null, null, null, null) ?: return
            c.use {
                while (c.moveToNext()) {
                    val recordID = c.getString(c.getColumnIndexOrThrow("_id"))

                    val n = c.getInt(c.getColumnIndexOrThrow(AlertDatabase.DefaultAlerts.flagColumnL)) == 1
                    val s = c.getInt(c.getColumnIndexOrThrow(AlertDatabase.DefaultAlerts.flagColumnK)) == 1
                    val d = c.getInt(c.getColumnIndexOrThrow(AlertDatabase.DefaultAlerts.flagColumnG)) == 1
                    var m = false
                    m = try {
                        c.getInt(c.getColumnIndexOrThrow(AlertDatabase.DefaultAlerts.flagColumnI)) == 1
                    } catch (e: Exception) {
                        // exception means an older table, so check for showMetaWatch
                        c.getInt(c.getColumnIndexOrThrow("showMetaWatch")) == 1
                    }

                    val p = c.getInt(c.getColumnIndexOrThrow(AlertDatabase.DefaultAlerts.flagColumnJ)) == 1
                    // Any one flag is enough. Each is compared with == 1, so values such as 2 or
                    // -1 count as off.
                    val showAccessory = n || s || d || m || p
                    if (showAccessory) {
                        val values = ContentValues()
                        values.put("showAccessory", 1)
                        val cnt = db.update(table, values, "_id=?", arrayOf(recordID))
                        if (cnt != 1) {
                            Log.e(tag, "database upgrade error: $values")
                            continue
                        }
                    }
                }
            }
        }

        /**
         * Writes show_accessory = true to the default preferences. The write is outside the SQLite
         * transaction, so it stays even if step 18 later throws and the schema rolls back.
         */
        private fun setShowAccessoryPref() {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = prefs.edit()
            editor.putBoolean("show_accessory", true)
            editor.apply()
        }

        /**
         * The preference is written first, and then alert, batteryAlert and data are walked in
         * that order.
         */
        private fun migrateAccessoryFlags(db: SQLiteDatabase) {
            setShowAccessoryPref()
            enableAccessoryForTable(db, "alert")
            enableAccessoryForTable(db, "batteryAlert")
            enableAccessoryForTable(db, "data")
        }

        /**
         * Inserts each saved account row into the freshly created account table. The rows come
         * from readAccounts and still carry _id, so restored accounts keep their ids. A failed
         * insert, for example on a column the new table lacks, returns -1 and is only logged, and
         * the remaining rows are still tried.
         */
        private fun restoreAccounts(
            db: SQLiteDatabase,
            accounts: List<ContentValues>
        ) {
            val builder = SQLiteQueryBuilder()
            builder.setTables("account")
            for (values in accounts) {
                // type is the nullColumnHack, which only matters when a ContentValues is empty.
                val rowId = db.insert("account", "type", values)
                if (rowId == -1L) {
                    Logger.error(
                        tag,
                        "Error recreating account database: Sorry, you must recreate your email account information"
                    )
                }
            }
        }

        /**
         * Writes each row back over the row that has the same _id. The _id entry is taken out of
         * the values first, so the update sets only the other columns. This changes the caller's
         * ContentValues. Any count other than one updated row is logged, and the loop continues.
         */
        private fun updateAccounts(
            db: SQLiteDatabase,
            accounts: List<ContentValues>
        ) {
            val builder = SQLiteQueryBuilder()
            builder.setTables("account")
            for (values in accounts) {
                val recordID = values.getAsString("_id")
                values.remove("_id")
                val cnt = db.update("account", values, "_id=?", arrayOf(recordID))
                if (cnt != 1) {
                    Logger.error(
                        tag,
                        "Error recreating account database: Sorry, you must recreate your email account information"
                    )
                }
            }
        }

        /**
         * Copies every column of every account row into a list of ContentValues, in cursor order.
         * A null cursor gives an empty list, while a missing account table throws instead. Callers
         * read before they drop or rewrite the table, because this list is the only copy kept.
         */
        private fun readAccounts(db: SQLiteDatabase): ArrayList<ContentValues> {
            val accounts = ArrayList<ContentValues>()
            val builder = SQLiteQueryBuilder()
            builder.setTables("account")
            val c = builder.query(db, null, null, null, null, null, null) ?: return accounts

            c.use {
                while (c.moveToNext()) {
                    val values = ContentValues()
                    DatabaseUtils.cursorRowToContentValues(c, values)
                    accounts.add(values)
                }
            }

            return accounts
        }

        /**
         * Drops the same twenty tables that onCreate creates. IF EXISTS lets it run on a database
         * of any version, where some tables were never made. All stored data is lost, so a caller
         * that wants to keep accounts must read them first.
         */
        private fun dropAllTables(db: SQLiteDatabase) {
            db.execSQL("DROP TABLE IF EXISTS batteryAlert")
            db.execSQL("DROP TABLE IF EXISTS account")
            db.execSQL("DROP TABLE IF EXISTS folder")
            db.execSQL("DROP TABLE IF EXISTS history")
            db.execSQL("DROP TABLE IF EXISTS profile")
            db.execSQL("DROP TABLE IF EXISTS alert")
            db.execSQL("DROP TABLE IF EXISTS trigger")
            db.execSQL("DROP TABLE IF EXISTS schedule")
            db.execSQL("DROP TABLE IF EXISTS message")
            db.execSQL("DROP TABLE IF EXISTS msg")
            db.execSQL("DROP TABLE IF EXISTS ews")
            db.execSQL("DROP TABLE IF EXISTS data")
            db.execSQL("DROP TABLE IF EXISTS popup")
            db.execSQL("DROP TABLE IF EXISTS vibrate")
            db.execSQL("DROP TABLE IF EXISTS autoRespond")
            db.execSQL("DROP TABLE IF EXISTS notification")
            db.execSQL("DROP TABLE IF EXISTS canned")
            db.execSQL("DROP TABLE IF EXISTS email")
            db.execSQL("DROP TABLE IF EXISTS contact")
            db.execSQL("DROP TABLE IF EXISTS whitelist")
        }


        /**
         * SQLiteDatabase.insert returns -1 on failure instead of throwing, and the check rowID <=
         * 0L catches that case. message is the nullColumnHack.
         */
        private fun insertCannedReply(
            db: SQLiteDatabase,
            values: ContentValues
        ) {
            val rowID = db.insert("canned", "message", values)
            if (rowID <= 0L) {
                Log.e(tag, "insert error: $values")
            }
        }

        /**
         * Same pattern as insertCannedReply, with desc as the nullColumnHack.
         */
        private fun insertPopupTheme(db: SQLiteDatabase, values: ContentValues) {
            val rowID = db.insert("popup", "desc", values)
            if (rowID <= 0L) {
                Log.e(tag, "insert error: $values")
            }
        }

        /**
         * Rebuilds the database while keeping accounts. It reads the accounts, drops every table,
         * and runs onCreate for the version 59 schema and seed rows. It then applies
         * fixOutlookTypes to the saved rows and inserts them back. The read must come before the
         * drop. Alerts, history, notifications and all other rows are discarded. Default alerts
         * are then added through AlertDatabase.DefaultAlerts, and finally obsolete_db_repaired is
         * set to true.
         */
        private fun repairObsoleteDb(db: SQLiteDatabase) {
            val accounts = readAccounts(db)
            dropAllTables(db)
            onCreate(db)
            fixOutlookTypes(accounts)
            restoreAccounts(db, accounts)

            // Re-insert the default alerts
            try {
                // requireContext throws when no context is attached. That exception, like any
                // thrown by insertDefaultAlert, is printed below and does not stop the repair.
                AlertDatabase.DefaultAlerts.insertDefaultAlert(requireContext(), 1, 0)
                AlertDatabase.DefaultAlerts.insertDefaultAlert(requireContext(), 1, 1)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // This preference write is outside the SQLite transaction, so it persists even if the
            // helper's transaction fails afterwards.
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = prefs.edit()
            editor.putBoolean("obsolete_db_repaired", true)
            editor.apply()
        }

        /**
         * name is the nullColumnHack. A row id of 0 or less is logged as an insert error.
         */
        private fun insertVibratePattern(db: SQLiteDatabase, values: ContentValues) {
            val rowID = db.insert("vibrate", "name", values)
            if (rowID <= 0L) {
                Log.e(tag, "insert error: $values")
            }
        }

        /**
         * Inserts two popup rows using one ContentValues object. Both rows set the same thirteen
         * keys, so each put for the second row replaces the first row's value and nothing of the
         * first row is left in the second. The integers are stored exactly as given. Called from
         * insertDefaultPopupThemes and from step 51.
         */
        private fun insertMaterialThemes(db: SQLiteDatabase) {
            val values = ContentValues()

            // Material Dark
            values.put("desc", "Material Dark") // theme name
            values.put("bg_file", 50)
            values.put("bg_file_type", 1)
            values.put("bg_transparency", 255)
            values.put("button_color", -8947849) // button background color
            values.put("button_text_color", -8336444)
            values.put("count_color", 1)
            values.put("separator_color", -8336444)
            values.put("message_text_color", -6776680)
            values.put("subject_text_color", -1)
            values.put("overflow_light", 1)
            values.put("corners", 0)
            values.put("sender_text_color", -1)
            insertPopupTheme(db, values)

            // Material Light
            values.put("desc", "Material Light") // theme name
            values.put("bg_file", 51)
            values.put("bg_file_type", 1)
            values.put("bg_transparency", 255)
            values.put("button_color", -1118482) // button background color
            values.put("button_text_color", -8336444)
            values.put("count_color", 0)
            values.put("separator_color", -8336444)
            values.put("subject_text_color", -14737633)
            values.put("message_text_color", -9605779)
            values.put("overflow_light", 0)
            values.put("corners", 0)
            values.put("sender_text_color", -14737633)
            insertPopupTheme(db, values)
        }

        /**
         * Seeds popup with the two rows from insertMaterialThemes and then fifteen more, so a
         * fresh table holds seventeen themes in insertion order. Each theme fills the same
         * thirteen keys on one reused ContentValues, and that keeps every row free of the previous
         * row's values. A key added to one theme must also be set by every theme after it, or the
         * later rows inherit it. Runs in onCreate right after CREATE_POPUP and in step 4.
         */
        private fun insertDefaultPopupThemes(db: SQLiteDatabase) {
            val values = ContentValues()

            // insert material themes first
            insertMaterialThemes(db)

            // Ice Cream Sandwich
            values.put("desc", "Ice Cream Sandwich Dark") // theme name
            // These integers and the ones below are stored without conversion. Only the code that
            // reads popup rows gives them meaning.
            values.put("bg_file", 0)
            values.put("bg_file_type", 1)
            values.put("bg_transparency", 255)
            values.put("button_color", -13421773) // button background color
            values.put("button_text_color", -1)
            values.put("count_color", 1)
            values.put("separator_color", -13386753)
            values.put("subject_text_color", -1)
            values.put("message_text_color", -1)
            values.put("overflow_light", 1)
            values.put("corners", 10)
            values.put("sender_text_color", -1)

            // Each insertPopupTheme call writes one row from whatever values holds at that moment.
            insertPopupTheme(db, values)

            // Abstract Navy
            values.put("desc", "Abstract Navy")
            values.put("bg_file", 1)
            values.put("bg_file_type", 1)
            values.put("bg_transparency", 192)
            values.put("button_color", -2236963)
            values.put("button_text_color", -16777216)
            values.put("count_color", 1)
            values.put("separator_color", -2236963)
            values.put("subject_text_color", -1)
            values.put("message_text_color", -1)
            values.put("overflow_light", 1)
            values.put("corners", 10)
            values.put("sender_text_color", -1)

            insertPopupTheme(db, values)

            // Blue Galaxy
            values.put("desc", "Blue Galaxy")
            values.put("bg_file", 11)
            values.put("bg_file_type", 1)
            values.put("bg_transparency", 192)
            values.put("button_color", -1)
            values.put("button_text_color", -16777216)
            values.put("count_color", 1)
            values.put("separator_color", -1)
            values.put("subject_text_color", -1)
            values.put("message_text_color", -1)
            values.put("overflow_light", 1)
            values.put("corners", 10)
            values.put("sender_text_color", -1)

            insertPopupTheme(db, values)

            // Bright Fractal
            values.put("desc", "Bright Fractal")
            values.put("bg_file", 2)
            values.put("bg_file_type", 1)
            values.put("bg_transparency", 192)
            values.put("button_color", -3342558)
            values.put("button_text_color", -1)
            values.put("count_color", 1)
            values.put("separator_color", -3342558)
            values.put("subject_text_color", -1)
            values.put("message_text_color", -1)
            values.put("overflow_light", 1)
            values.put("corners", 10)
            values.put("sender_text_color", -1)

            insertPopupTheme(db, values)

            // Broken Glass Dark
            values.put("desc", "Broken Glass Dark")
            values.put("bg_file", 3)
            values.put("bg_file_type", 1)
            values.put("bg_transparency", 128)
            values.put("button_color", -3355444)
            values.put("button_text_color", -16777216)
            values.put("count_color", 1)
            values.put("separator_color", -3355444)
            values.put("subject_text_color", -1)
            values.put("message_text_color", -1)
            values.put("overflow_light", 1)
            values.put("corners", 10)
            values.put("sender_text_color", -1)

            insertPopupTheme(db, values)

            // Broken Glass Light
            values.put("desc", "Broken Glass Light")
            values.put("bg_file", 4)
            values.put("bg_file_type", 1)
            values.put("bg_transparency", 128)
            values.put("button_color", -6715188)
            values.put("button_text_color", -1)
            values.put("count_color", 1)
            values.put("separator_color", -6715188)
            values.put("subject_text_color", -16777216)
            values.put("message_text_color", -16777216)
            values.put("overflow_light", 1)
            values.put("corners", 10)
            values.put("sender_text_color", -16777216)

            insertPopupTheme(db, values)

            // Green Fire Flies
            values.put("desc", "Green Fire Flies")
            values.put("bg_file", 6)
            values.put("bg_file_type", 1)
            values.put("bg_transparency", 255)
            values.put("button_color", -3355444)
            values.put("button_text_color", -16777216)
            values.put("count_color", 1)
            values.put("separator_color", -3355444)
            values.put("subject_text_color", -1)
            values.put("message_text_color", -1)
            values.put("overflow_light", 1)
            values.put("corners", 10)
            values.put("sender_text_color", -1)

            insertPopupTheme(db, values)

            // Gray Flowers
            values.put("desc", "Gray Flowers")
            values.put("bg_file", 7)
            values.put("bg_file_type", 1)
            values.put("bg_transparency", 255)
            values.put("button_color", -6689042)
            values.put("button_text_color", -1)
            values.put("count_color", 1)
            values.put("separator_color", -6689042)
            values.put("subject_text_color", -16777216)
            values.put("message_text_color", -16777216)
            values.put("overflow_light", 1)
            values.put("corners", 10)
            values.put("sender_text_color", -16777216)

            insertPopupTheme(db, values)

            // Mountain Sky
            values.put("desc", "Mountain Sky")
            values.put("bg_file", 8)
            values.put("bg_file_type", 1)
            values.put("bg_transparency", 255)
            values.put("button_color", -6715188)
            values.put("button_text_color", -1)
            values.put("count_color", 1)
            values.put("separator_color", -6715188)
            values.put("subject_text_color", -16777216)
            values.put("message_text_color", -16777216)
            values.put("overflow_light", 1)
            values.put("corners", 10)
            values.put("sender_text_color", -16777216)

            insertPopupTheme(db, values)

            // Pink Ballet
            values.put("desc", "Pink Ballet")
            values.put("bg_file", 9)
            values.put("bg_file_type", 1)
            values.put("bg_transparency", 255)
            values.put("button_color", -2236963)
            values.put("button_text_color", -16777216)
            values.put("count_color", 1)
            values.put("separator_color", -2236963)
            values.put("subject_text_color", -1)
            values.put("message_text_color", -1)
            values.put("overflow_light", 1)
            values.put("corners", 10)
            values.put("sender_text_color", -1)

            insertPopupTheme(db, values)

            // Red Rain Drops
            values.put("desc", "Red Rain Drops")
            values.put("bg_file", 10)
            values.put("bg_file_type", 1)
            values.put("bg_transparency", 255)
            values.put("button_color", -2236963)
            values.put("button_text_color", -16777216)
            values.put("count_color", 1)
            values.put("separator_color", -2236963)
            values.put("subject_text_color", -1)
            values.put("message_text_color", -1)
            values.put("overflow_light", 1)
            values.put("corners", 10)
            values.put("sender_text_color", -1)

            insertPopupTheme(db, values)

            // Silver Cubes
            values.put("desc", "Silver Cubes")
            values.put("bg_file", 15)
            values.put("bg_file_type", 1)
            values.put("bg_transparency", 128)
            values.put("button_color", -16777216)
            values.put("button_text_color", -1)
            values.put("count_color", 1)
            values.put("separator_color", -16777216)
            values.put("subject_text_color", -1)
            values.put("message_text_color", -1)
            values.put("overflow_light", 1)
            values.put("corners", 10)
            values.put("sender_text_color", -1)

            insertPopupTheme(db, values)

            // Vivid Colors
            values.put("desc", "Vivid Colors")
            values.put("bg_file", 12)
            values.put("bg_file_type", 1)
            values.put("bg_transparency", 255)
            values.put("button_color", -30550)
            values.put("button_text_color", -1)
            values.put("count_color", 1)
            values.put("separator_color", -30550)
            values.put("subject_text_color", -1)
            values.put("message_text_color", -1)
            values.put("overflow_light", 1)
            values.put("corners", 10)
            values.put("sender_text_color", -1)

            insertPopupTheme(db, values)

            // Surreal Wisp
            values.put("desc", "Surreal Wisp")
            values.put("bg_file", 14)
            values.put("bg_file_type", 1)
            values.put("bg_transparency", 255)
            values.put("button_color", -35072)
            values.put("button_text_color", -1)
            values.put("count_color", 1)
            values.put("separator_color", -35072)
            values.put("subject_text_color", -1)
            values.put("message_text_color", -1)
            values.put("overflow_light", 1)
            values.put("corners", 10)
            values.put("sender_text_color", -1)

            insertPopupTheme(db, values)

            // Yellow Sun Flower
            values.put("desc", "Yellow Sun Flower")
            values.put("bg_file", 13)
            values.put("bg_file_type", 1)
            values.put("bg_transparency", 192)
            values.put("button_color", -3368449)
            values.put("button_text_color", -1)
            values.put("count_color", 1)
            values.put("separator_color", -3368449)
            values.put("subject_text_color", -13417268)
            values.put("message_text_color", -13417268)
            values.put("overflow_light", 1)
            values.put("corners", 10)
            values.put("sender_text_color", -13417268)

            insertPopupTheme(db, values)
        }

        /**
         * Adds five canned replies from string resources, in order 1 to 5, reusing one
         * ContentValues whose message key is replaced each time. With no context it returns before
         * inserting anything, so the canned table starts empty. It is called only from onCreate,
         * which also covers the repair path.
         */
        private fun insertDefaultCanned(db: SQLiteDatabase) {
            val values = ContentValues()
            val ctx = context ?: return
            ctx.let {
                values.put("message", it.getString(StringIds.canned_quick_reply_default_1))
            }
            insertCannedReply(db, values)
            values.put("message", ctx.getString(StringIds.canned_quick_reply_default_2))
            insertCannedReply(db, values)
            values.put("message", ctx.getString(StringIds.canned_quick_reply_default_3))
            insertCannedReply(db, values)
            values.put("message", ctx.getString(StringIds.canned_quick_reply_default_4))
            insertCannedReply(db, values)
            values.put("message", ctx.getString(StringIds.canned_quick_reply_default_5))
            insertCannedReply(db, values)
        }

        /**
         * Seeds twelve named patterns. Each pattern is a comma-separated list of numbers built
         * from the constants below. For example, Short Medium Long becomes 0,300,400,500,400,1000
         * and Short Short becomes 0,300,500,300. Every row sets the same three keys, with
         * repeat_index -1, so reusing values carries nothing wrong into the next row. Called from
         * onCreate and from step 6.
         */
        private fun insertDefaultVibrates(db: SQLiteDatabase) {
            val values = ContentValues()
            val millis = 100L
            values.put("name", "Very Short")
            values.put("pattern", "0,$millis")
            values.put("repeat_index", -1)
            insertVibratePattern(db, values)

            val shortMills = 300L
            values.put("name", "Short")
            values.put("pattern", "0,$shortMills")
            values.put("repeat_index", -1)
            insertVibratePattern(db, values)

            val mediumMillis = 500L
            values.put("name", "Medium")
            values.put("pattern", "0,$mediumMillis")
            values.put("repeat_index", -1)
            insertVibratePattern(db, values)

            val longMillis = 1000L
            values.put("name", "Long")
            values.put("pattern", "0,$longMillis")
            values.put("repeat_index", -1)
            insertVibratePattern(db, values)

            val veryLongMillis = 2000L
            values.put("name", "Very Long")
            values.put("pattern", "0,$veryLongMillis")
            values.put("repeat_index", -1)
            insertVibratePattern(db, values)

            values.put("name", "Short Short")
            values.put("pattern", "0,$shortMills,$mediumMillis,$shortMills")
            values.put("repeat_index", -1)
            insertVibratePattern(db, values)

            values.put("name", "Medium Medium")
            values.put("pattern", "0,$mediumMillis,$mediumMillis,$mediumMillis")
            values.put("repeat_index", -1)
            insertVibratePattern(db, values)

            values.put("name", "Long Long")
            values.put("pattern", "0,$longMillis,$mediumMillis,$longMillis")
            values.put("repeat_index", -1)
            insertVibratePattern(db, values)

            values.put("name", "Very Long Very Long")
            values.put("pattern", "0,$veryLongMillis,$mediumMillis,$veryLongMillis")
            values.put("repeat_index", -1)
            insertVibratePattern(db, values)

            values.put("name", "Short Medium")
            values.put("pattern", "0,$shortMills,$mediumMillis,$mediumMillis")
            values.put("repeat_index", -1)
            insertVibratePattern(db, values)

            values.put("name", "Short Medium Long")
            values.put("pattern", "0,$shortMills,400,$mediumMillis,400,$longMillis")

            values.put("repeat_index", -1)
            insertVibratePattern(db, values)

            values.put("name", "Short Medium Long Very Long")
            values.put("pattern", "0,$shortMills,$mediumMillis,$mediumMillis,$mediumMillis,$longMillis,$mediumMillis,$veryLongMillis")
            values.put("repeat_index", -1)
            insertVibratePattern(db, values)
        }

        /**
         * Adds a single Very Short row with the fixed _id -1000, for step 9. Because the key is
         * explicit, a second insert with the same id conflicts, insert returns -1, and the failure
         * is only logged.
         */
        private fun insertDefaultVibrate(db: SQLiteDatabase) {
            val values = ContentValues()
            val millis = 100L

            values.put("name", "Very Short")
            values.put("pattern", "0,$millis")
            values.put("repeat_index", -1)
            values.put("_id", -1000)
            insertVibratePattern(db, values)
        }

        // Swaps account types 7 and 8 where they do not match the Office 365 host
        private fun fixOutlookTypes(accounts: List<ContentValues>) {
            // Edits the ContentValues in place. Type 7 with the compared host becomes 8, and type
            // 8 with any other host becomes 7. A row without a host key counts as host "", so type
            // 8 there becomes 7. Null types and types other than 7 and 8 are left alone.
            for (values in accounts) {
                val type = values.getAsInteger("type")
                val host = if (values.containsKey("host")) values.getAsString("host") else ""
                if (type != null && type == 7 && host == "outlook.office365.com") {
                    values.put("type", 8)
                } else if (type != null && type == 8 && host != "outlook.office365.com") {
                    values.put("type", 7)
                }
            }
        }

        /**
         * Builds the version 59 schema directly, because upgradeSteps does not run for a new
         * database. Seed rows go in right after their table exists: popup themes, vibrate patterns
         * and canned replies.
         */
        override fun onCreate(db: SQLiteDatabase) {
            // A read-only database is only logged, and the CREATE statements below still run
            // against it.
            if (true == db.isReadOnly) {
                Log.e(tag, "read only DB received in onCreate")
            }
            // Order matters for seeding: each insertDefault call below needs its table to exist
            // already.
            db.execSQL(CREATE_BATTERY_ALERT)
            db.execSQL(CREATE_ACCOUNT)
            db.execSQL(CREATE_FOLDER)
            db.execSQL(CREATE_HISTORY)
            // profile has no CREATE constant, and neither do alert, trigger, ews and data. Their
            // schemas exist only in these inline statements.
            db.execSQL("CREATE TABLE profile (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, active INTEGER DEFAULT 0, count INTEGER DEFAULT 0);")
            // The flag column names come from AlertDatabase.DefaultAlerts. enableAccessoryForTable
            // and migrateNotificationTable read the same names, so the two places must stay in
            // agreement.
            db.execSQL(
                "CREATE TABLE alert (_id INTEGER PRIMARY KEY AUTOINCREMENT, profile_id INTEGER DEFAULT 0, "
                        + AlertDatabase.DefaultAlerts.flagColumnH
                        + " INTEGER DEFAULT 0, overrideSilent INTEGER DEFAULT 0, overrideVolume INTEGER DEFAULT 0, overrideDowntime INTEGER DEFAULT 1, volume INTEGER DEFAULT -1, name TEXT, repeat INTEGER DEFAULT 0, repeatCount INTEGER DEFAULT 0, repeatInterval INTEGER DEFAULT 0, "
                        + AlertDatabase.DefaultAlerts.flagColumnD + " INTEGER DEFAULT 0, "
                        + AlertDatabase.DefaultAlerts.flagColumnE + " INTEGER DEFAULT 0, "
                        + AlertDatabase.DefaultAlerts.flagColumnF + " INTEGER DEFAULT 0, fireOrder INTEGER DEFAULT 0, soundFile TEXT, soundType INTEGER DEFAULT 0, displayName TEXT, vibrateId TEXT DEFAULT '1', accessoryVibrateId TEXT DEFAULT '1', vibrateOnSound INTEGER DEFAULT 1, accessoryIsVibrate INTEGER DEFAULT 1, type INTEGER DEFAULT 1, trigger_count INTEGER DEFAULT 0, schedule_count INTEGER DEFAULT 0, ttsBefore TEXT, ttsReadSender INTEGER DEFAULT 1, ttsPreSender TEXT, ttsReadSubject INTEGER DEFAULT 1, ttsPreSubjecct TEXT, ttsReadBody INTEGER DEFAULT 0, ttsPreBody TEXT, ttsBodyN INTEGER DEFAULT -1, ttsSpeed INTEGER DEFAULT 0, ttsPauses INTEGER DEFAULT 0, ttsPitch INTEGER DEFAULT 0, ttsAfter TEXT, messageType INTEGER DEFAULT 0, overrideNotifications INTEGER DEFAULT 0, showPopup INTEGER DEFAULT 0, showSystemTray INTEGER DEFAULT 0, "
                        + AlertDatabase.DefaultAlerts.flagColumnK + " INTEGER DEFAULT 0, "
                        + AlertDatabase.DefaultAlerts.flagColumnL + " INTEGER DEFAULT 0, "
                        + AlertDatabase.DefaultAlerts.flagColumnG + " INTEGER DEFAULT 0, "
                        + AlertDatabase.DefaultAlerts.flagColumnI + " INTEGER DEFAULT 0, "
                        + AlertDatabase.DefaultAlerts.flagColumnJ + " INTEGER DEFAULT 0, showAccessory INTEGER DEFAULT 0, trigger_mode INTEGER DEFAULT 0, replace_sender INTEGER DEFAULT 0, sender_replacement TEXT, replace_subject INTEGER DEFAULT 0, subject_replacement TEXT, auto_respond INTEGER DEFAULT 0, auto_response TEXT, enabled INTEGER DEFAULT 1, isSpam INTEGER DEFAULT 0, triggerType INTEGER DEFAULT 0, ttsOn INTEGER DEFAULT 0);"
            )
            db.execSQL("CREATE TABLE trigger (_id INTEGER PRIMARY KEY AUTOINCREMENT, alert_id INTEGER, triggerType INTEGER DEFAULT 0, triggerValue TEXT, fireOrder INTEGER DEFAULT 0);")
            db.execSQL(CREATE_SCHEDULE)
            db.execSQL(CREATE_MSG)
            db.execSQL(CREATE_MESSAGE)
            db.execSQL("CREATE TABLE ews (_id INTEGER PRIMARY KEY AUTOINCREMENT, subscription TEXT, watermark TEXT);")
            // data takes its five flag column names from AlertDatabase.MailboxQuotaLabels, not
            // from the label sets used by alert and batteryAlert.
            db.execSQL(
                "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, overrideSilent INTEGER DEFAULT 0, overrideVolume INTEGER DEFAULT 0, soundFile TEXT, soundType INTEGER DEFAULT 0, displayName TEXT, vibrateId TEXT DEFAULT '1', accessoryVibrateId TEXT DEFAULT '1', vibrateOnSound INTEGER DEFAULT 1, accessoryIsVibrate INTEGER DEFAULT 1, triggerLevel INTEGER DEFAULT 0, triggerType INTEGER DEFAULT 0, triggered INTEGER DEFAULT 0,overrideNotifications INTEGER DEFAULT 0, showPopup INTEGER DEFAULT 0, showSystemTray INTEGER DEFAULT 0, "
                        + AlertDatabase.MailboxQuotaLabels.quotaColumnD + " INTEGER DEFAULT 0, "
                        + AlertDatabase.MailboxQuotaLabels.quotaColumnE + " INTEGER DEFAULT 0, "
                        + AlertDatabase.MailboxQuotaLabels.quotaColumnA + " INTEGER DEFAULT 0, "
                        + AlertDatabase.MailboxQuotaLabels.quotaColumnB + " INTEGER DEFAULT 0, "
                        + AlertDatabase.MailboxQuotaLabels.quotaColumnC + " INTEGER DEFAULT 0, showAccessory INTEGER DEFAULT 0, enabled INTEGER DEFAULT 1);"
            )
            db.execSQL(CREATE_POPUP)
            // Seeded right after CREATE_POPUP. vibrate and canned below follow the same pattern.
            insertDefaultPopupThemes(db)
            db.execSQL(CREATE_VIBRATE)
            insertDefaultVibrates(db)
            db.execSQL(CREATE_AUTO_RESPOND)
            db.execSQL(CREATE_NOTIFICATION)
            db.execSQL(CREATE_CANNED)
            insertDefaultCanned(db)
            db.execSQL(CREATE_EMAIL)
            // createContactSql and createWhitelistSql are declared further down. Property
            // initializers run when the helper is constructed, before SQLiteOpenHelper can call
            // onCreate, so both are already set here.
            db.execSQL(createContactSql)
            db.execSQL(createWhitelistSql)
        }

        /**
         * Also executed by step 56.
         */
        private val createWhitelistSql = "CREATE TABLE whitelist (_id INTEGER PRIMARY KEY AUTOINCREMENT, email_address TEXT);"
        /**
         * Also executed by step 47.
         */
        private val createContactSql = "CREATE TABLE contact (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER DEFAULT 0, alias TEXT, op INTEGER DEFAULT 0, email_address TEXT, mobile_phone_number TEXT, data1 TEXT, data2 TEXT, data3 TEXT);"

        /**
         * Advances one version per call and recurses until oldVersion equals newVersion. A
         * database at 40 therefore passes through 40->41, 41->42 and so on to 58->59, in order.
         * Each step's SQL assumes the columns of the version before it. Steps wrapped in try/catch
         * log the error and still advance. An exception from a step without one leaves onUpgrade,
         * and the helper's transaction rolls back.
         */
        private fun upgradeSteps(db: SQLiteDatabase, inOldVersion: Int, newVersion: Int): Int {
            var oldVersion = inOldVersion
            Log.i(tag, "****************** db upgrade *****************")
            // A value of 9999 on either side wipes every table and rebuilds the current schema.
            // All data is lost, and newVersion is returned without running any step.
            if (newVersion == 9999 || oldVersion == 9999) {
                dropAllTables(db)
                onCreate(db)
                return newVersion
            }
            // A downgrade is rejected with a RuntimeException. SQLiteOpenHelper sends real
            // downgrades to onDowngrade, so this is reached only by a direct call with reversed
            // numbers.
            if (oldVersion > newVersion) {
                throw RuntimeException("Invalid Upgrade - Old version cannot be greater than new")
            }
            // Base case that ends the recursion.
            if (oldVersion == newVersion) {
                return oldVersion
            }
            // Each branch moves oldVersion up by one, except 42, which jumps to 44. Branches
            // without SQL, such as 0, 5, 13 to 15, 17 and 50, only advance the number. A version
            // with no branch falls into else, which logs and leaves oldVersion as it was for the
            // next call, so every version below the target needs its own branch.
            when (oldVersion) {
                0 -> oldVersion = 1
                1 -> {
                    db.execSQL("ALTER TABLE account ADD COLUMN clientPackageName TEXT")
                    oldVersion = 2
                }
                2 -> {
                    try {
                        db.execSQL("ALTER TABLE account ADD COLUMN emailAddress TEXT")
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Log.i(tag, "Make sure user has this field -- error probably okay")
                    }
                    oldVersion = 3
                }
                3 -> {
                    try {
                        // The four tts columns are added without defaults, so existing rows hold
                        // NULL until the update below fills them, with the boolean stored as 1. An
                        // empty alert table updates zero rows and logs an error, but the step
                        // still completes. All statements share one try, so a failing ALTER also
                        // skips the folder column.
                        db.execSQL("ALTER TABLE alert ADD COLUMN ttsReadSubject INTEGER")
                        db.execSQL("ALTER TABLE alert ADD COLUMN ttsAfter TEXT")
                        db.execSQL("ALTER TABLE alert ADD COLUMN ttsPreSender TEXT")
                        db.execSQL("ALTER TABLE alert ADD COLUMN ttsPreSubjecct TEXT")
                        val values = ContentValues()
                        values.put("ttsReadSubject", true)
                        values.put("ttsAfter", "")
                        values.put("ttsPreSender", "Message From")
                        values.put("ttsPreSubjecct", "Subject")
                        val cnt = db.update("alert", values, null, null)
                        if (cnt <= 0) {
                            Log.e(tag, "update error case 3: $values")
                        }
                        db.execSQL("ALTER TABLE folder ADD COLUMN scan_state INTEGER DEFAULT 0")
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Log.i(tag, "Make sure user has this field -- error probably okay")
                    }
                    oldVersion = 4
                }
                4 -> {
                    try {
                        // CREATE_POPUP is the current popup schema, so on this path the popup
                        // columns that steps 11 and 51 add already exist, and those ALTERs fail
                        // into their catch blocks. insertDefaultPopupThemes then adds its
                        // seventeen rows.
                        db.execSQL(CREATE_POPUP)
                        db.execSQL("ALTER TABLE alert ADD COLUMN messageType INTEGER DEFAULT 0")
                        insertDefaultPopupThemes(db)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    oldVersion = 5
                }
                5 -> oldVersion = 6
                6 -> {
                    try {
                        // CREATE_VIBRATE already contains user_created, so step 10's ALTER fails
                        // into its catch on this path. The two try blocks are independent: if the
                        // table creation fails, the vibrate columns are still added to alert,
                        // batteryAlert and data.
                        db.execSQL(CREATE_VIBRATE)
                        insertDefaultVibrates(db)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    try {
                        db.execSQL("ALTER TABLE alert ADD COLUMN vibrateId TEXT DEFAULT '1'")
                        db.execSQL("ALTER TABLE alert ADD COLUMN vibrateOnSound INTEGER DEFAULT 1")
                        db.execSQL("ALTER TABLE batteryAlert ADD COLUMN vibrateId TEXT DEFAULT '1'")
                        db.execSQL("ALTER TABLE batteryAlert ADD COLUMN vibrateOnSound INTEGER DEFAULT 1")
                        db.execSQL("ALTER TABLE data ADD COLUMN vibrateId TEXT DEFAULT '1'")
                        db.execSQL("ALTER TABLE data ADD COLUMN vibrateOnSound INTEGER DEFAULT 1")
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    oldVersion = 7
                }
                7 -> {
                    try {
                        db.execSQL("ALTER TABLE account ADD COLUMN wakelock INTEGER DEFAULT -1")
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    oldVersion = 8
                }
                8 -> {
                    try {
                        // The columns are added before migrateNotificationTable runs, because it
                        // writes to them. One try covers all nine ALTERs and the three migrations,
                        // so the first failure skips everything after it while the version still
                        // advances to 9.
                        db.execSQL("ALTER TABLE alert ADD COLUMN overrideNotifications INTEGER DEFAULT 0")
                        db.execSQL("ALTER TABLE alert ADD COLUMN showPopup INTEGER DEFAULT 0")
                        db.execSQL("ALTER TABLE alert ADD COLUMN showSystemTray INTEGER DEFAULT 0")
                        db.execSQL("ALTER TABLE batteryAlert ADD COLUMN overrideNotifications INTEGER DEFAULT 0")
                        db.execSQL("ALTER TABLE batteryAlert ADD COLUMN showPopup INTEGER DEFAULT 0")
                        db.execSQL("ALTER TABLE batteryAlert ADD COLUMN showSystemTray INTEGER DEFAULT 0")
                        db.execSQL("ALTER TABLE data ADD COLUMN overrideNotifications INTEGER DEFAULT 0")
                        db.execSQL("ALTER TABLE data ADD COLUMN showPopup INTEGER DEFAULT 0")
                        db.execSQL("ALTER TABLE data ADD COLUMN showSystemTray INTEGER DEFAULT 0")
                        migrateNotificationTable(db, "alert", "_id=?")
                        migrateNotificationTable(db, "batteryAlert", "_id=?")
                        migrateNotificationTable(db, "data", "_id=?")
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    oldVersion = 9
                }
                9 -> {
                    try {
                        // Adds the single row with _id -1000 to vibrate.
                        insertDefaultVibrate(db)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    oldVersion = 10
                }
                10 -> {
                    try {
                        db.execSQL("ALTER TABLE vibrate ADD COLUMN user_created INTEGER DEFAULT 0")
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    oldVersion = 11
                }
                11 -> {
                    try {
                        // CREATE_POPUP from step 4 already has both columns, so on that path these
                        // ALTERs fail and the catch absorbs it.
                        db.execSQL("ALTER TABLE popup ADD COLUMN sender_text_size INTEGER DEFAULT 23")
                        db.execSQL("ALTER TABLE popup ADD COLUMN message_text_size INTEGER DEFAULT 20")
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    oldVersion = 12
                }
                12 -> {
                    try {
                        // Uses the same default as CREATE_SCHEDULE, so upgraded rows match fresh
                        // ones.
                        db.execSQL("ALTER TABLE schedule ADD COLUMN days INTEGER DEFAULT 127")
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    oldVersion = 13
                }
                13 ->
                    oldVersion = 14
                14 ->
                    oldVersion = 15
                15 ->
                    oldVersion = 16
                16 -> {
                    // No try: these ALTERs and the autoRespond table must all succeed, or the
                    // exception leaves onUpgrade and the helper's transaction rolls back.
                    db.execSQL("ALTER TABLE alert ADD COLUMN trigger_mode INTEGER DEFAULT 0")
                    db.execSQL("ALTER TABLE alert ADD COLUMN auto_respond INTEGER DEFAULT 0")
                    db.execSQL("ALTER TABLE alert ADD COLUMN auto_response TEXT")
                    db.execSQL("ALTER TABLE account ADD COLUMN smtp_host TEXT")
                    db.execSQL("ALTER TABLE account ADD COLUMN smtp_port INTEGER DEFAULT 0")
                    db.execSQL(CREATE_AUTO_RESPOND)
                    oldVersion = 17
                }
                17 ->
                    // upgrade 17 to 18
                    oldVersion = 18
                18 -> {
                    // Order: add showAccessory and fill it through migrateAccessoryFlags, then add
                    // enabled and fill it through migrateSoundTables. Each migration writes the
                    // column that the ALTERs just before it created.
                    db.execSQL("ALTER TABLE alert ADD COLUMN showAccessory INTEGER DEFAULT 0")
                    db.execSQL("ALTER TABLE batteryAlert ADD COLUMN showAccessory INTEGER DEFAULT 0")
                    db.execSQL("ALTER TABLE data ADD COLUMN showAccessory INTEGER DEFAULT 0")
                    migrateAccessoryFlags(db)
                    db.execSQL("ALTER TABLE alert ADD COLUMN enabled INTEGER DEFAULT 1")
                    db.execSQL("ALTER TABLE batteryAlert ADD COLUMN enabled INTEGER DEFAULT 1")
                    db.execSQL("ALTER TABLE data ADD COLUMN enabled INTEGER DEFAULT 1")
                    migrateSoundTables(db)
                    oldVersion = 19
                }
                19 -> {
                    // Preference writes in steps 19, 24 and 38 happen outside the transaction.
                    // They persist even if a later step throws, and because the stored version
                    // then stays old, the next open runs these steps and writes them again.
                    val store = PreferenceManager.getDefaultSharedPreferences(context)
                    val editor = store.edit()
                    editor.putInt("not_icon_id", 12)
                    editor.apply()

                    oldVersion = 20
                }
                20 -> {
                    // Creates notification in its final form. On this path the notification ALTERs
                    // in steps 25 to 55 meet existing columns, and their SQLiteException catches
                    // absorb the errors.
                    db.execSQL(CREATE_NOTIFICATION)
                    oldVersion = 21
                }
                21 -> {
                    // Column names come from AlertDatabase.DefaultAlerts, the same names the alert
                    // CREATE statement uses.
                    db.execSQL("ALTER TABLE alert ADD COLUMN " + AlertDatabase.DefaultAlerts.flagColumnD + " INTEGER DEFAULT 0")
                    db.execSQL("ALTER TABLE alert ADD COLUMN " + AlertDatabase.DefaultAlerts.flagColumnE + " INTEGER DEFAULT 0")
                    db.execSQL("ALTER TABLE alert ADD COLUMN " + AlertDatabase.DefaultAlerts.flagColumnF + " INTEGER DEFAULT 0")

                    oldVersion = 22
                }
                22 -> {
                    db.execSQL(CREATE_MSG) // add msg table
                    oldVersion = 23
                }
                23 -> {
                    db.execSQL(CREATE_CANNED)
                    oldVersion = 24
                }
                24 -> {
                    // Stores three status_command integers exactly as given.
                    val store = PreferenceManager.getDefaultSharedPreferences(context)
                    val editor = store.edit()
                    editor.putInt("status_command1", 0)
                    editor.putInt("status_command2", 9)
                    editor.putInt("status_command3", 8)
                    editor.apply()
                    oldVersion = 25
                }
                25 -> {
                    try {
                        // Each column has its own try, so one column that already exists does not
                        // stop the other two from being added.
                        db.execSQL("ALTER TABLE notification ADD COLUMN profileName TEXT")
                    } catch (e: SQLiteException) {
                        e.printStackTrace()
                    }
                    try {
                        db.execSQL("ALTER TABLE notification ADD COLUMN accessoryBody TEXT")
                    } catch (e: SQLiteException) {
                        e.printStackTrace()
                    }
                    try {
                        db.execSQL("ALTER TABLE notification ADD COLUMN date INTEGER DEFAULT 0")
                    } catch (e: SQLiteException) {
                        e.printStackTrace()
                    }
                    oldVersion = 26
                }
                26 -> {
                    // No try: an existing column here aborts the upgrade and rolls back the
                    // transaction.
                    db.execSQL("ALTER TABLE account ADD COLUMN icon INTEGER DEFAULT -1")
                    db.execSQL("ALTER TABLE account ADD COLUMN archiveFolderName TEXT")
                    db.execSQL("ALTER TABLE account ADD COLUMN archiveFolderId INTEGER DEFAULT -1")
                    oldVersion = 27
                }
                27 -> {
                    try {
                        // Besides printing the stack trace, this step also logs the failure
                        // through Logger, and so do steps 28 to 35.
                        db.execSQL("ALTER TABLE notification ADD COLUMN changeKey TEXT")
                    } catch (e: SQLiteException) {
                        e.printStackTrace()
                        val warning = "Problem upgrading DB, case 27: " + e.message
                        Logger.error(tag, warning)
                    }
                    oldVersion = 28
                }
                28 -> {
                    try {
                        // All three ALTERs share one try, so the first failure skips the rest
                        // while the version still advances.
                        db.execSQL("ALTER TABLE account ADD COLUMN spamFolderName TEXT")
                        db.execSQL("ALTER TABLE account ADD COLUMN spamFolderId INTEGER DEFAULT -1")
                        db.execSQL("ALTER TABLE alert ADD COLUMN isSpam INTEGER DEFAULT 0")
                    } catch (e: SQLiteException) {
                        e.printStackTrace()
                        val warning = "Problem upgrading DB, case 28: " + e.message
                        Logger.error(tag, warning)
                    }
                    oldVersion = 29
                }
                29 -> {
                    try {
                        db.execSQL("ALTER TABLE account ADD COLUMN use_password INTEGER DEFAULT 1")
                    } catch (e: SQLiteException) {
                        e.printStackTrace()
                        val warning = "Problem upgrading DB, case 29: " + e.message
                        Logger.error(tag, warning)
                    }
                    oldVersion = 30
                }
                30 -> {
                    try {
                        // Existing alert rows get overrideDowntime 1 and volume -1, the same
                        // defaults the alert CREATE statement declares.
                        db.execSQL("ALTER TABLE alert ADD COLUMN overrideDowntime INTEGER DEFAULT 1")
                        db.execSQL("ALTER TABLE alert ADD COLUMN volume INTEGER DEFAULT -1")
                    } catch (e: SQLiteException) {
                        e.printStackTrace()
                        val warning = "Problem upgrading DB, case 30: " + e.message
                        Logger.error(tag, warning)
                    }
                    oldVersion = 31
                }
                31 -> {
                    try {
                        db.execSQL("ALTER TABLE account ADD COLUMN accept_all_certs2 INTEGER DEFAULT 0")
                    } catch (e: SQLiteException) {
                        e.printStackTrace()
                        val warning = "Problem upgrading DB, case 31: " + e.message
                        Logger.error(tag, warning)
                    }
                    oldVersion = 32
                }
                32 -> {
                    try {
                        db.execSQL("ALTER TABLE notification ADD COLUMN body TEXT")
                    } catch (e: SQLiteException) {
                        e.printStackTrace()
                        val warning = "Problem upgrading DB, case 32: " + e.message
                        Logger.error(tag, warning)
                    }
                    oldVersion = 33
                }
                33 -> {
                    try {
                        db.execSQL("ALTER TABLE notification ADD COLUMN senderName TEXT")
                    } catch (e: SQLiteException) {
                        e.printStackTrace()
                        val warning = "Problem upgrading DB, case 33: " + e.message
                        Logger.error(tag, warning)
                    }
                    oldVersion = 34
                }
                34 -> {
                    try {
                        db.execSQL("ALTER TABLE account ADD COLUMN secondaryClientPackageName TEXT")
                    } catch (e: SQLiteException) {
                        e.printStackTrace()
                        val warning = "Problem upgrading DB, case 34: " + e.message
                        Logger.error(tag, warning)
                    }
                    oldVersion = 35
                }
                35 -> {
                    try {
                        // Existing history rows get notification_id -1.
                        db.execSQL("ALTER TABLE history ADD COLUMN notification_id INTEGER DEFAULT -1")
                    } catch (e: SQLiteException) {
                        e.printStackTrace()
                        val warning = "Problem upgrading DB, case 35: " + e.message
                        Logger.error(tag, warning)
                    }
                    oldVersion = 36
                }
                36 -> {
                    // No try: if email already exists, the upgrade aborts.
                    db.execSQL(CREATE_EMAIL)
                    oldVersion = 37
                }
                37 -> {
                    db.execSQL("ALTER TABLE account ADD COLUMN disable_auth_ntlm INTEGER DEFAULT 0")
                    db.execSQL("ALTER TABLE account ADD COLUMN disable_auth_plain INTEGER DEFAULT 0")
                    oldVersion = 38
                }
                38 -> {
                    // 5 * 60 * 1000 evaluates to 300000.
                    val store = PreferenceManager.getDefaultSharedPreferences(context)
                    val editor = store.edit()
                    // Default idle retry to 5 minutes
                    editor.putInt("idle_retry", 5 * 60 * 1000)
                    editor.apply()
                    oldVersion = 39
                }
                39 -> {
                    try {
                        // Steps 39 and 40 catch only SQLiteException and print it, without logging
                        // through Logger.
                        db.execSQL("ALTER TABLE notification ADD COLUMN highPriority INTEGER DEFAULT 0")
                    } catch (e: SQLiteException) {
                        e.printStackTrace()
                    }
                    oldVersion = 40
                }
                40 -> {
                    try {
                        db.execSQL("ALTER TABLE notification ADD COLUMN cancelled INTEGER DEFAULT 0")
                    } catch (e: SQLiteException) {
                        e.printStackTrace()
                    }
                    oldVersion = 41
                }
                41 -> {
                    // No try: all six vibrate columns must be added, or the exception aborts the
                    // upgrade.
                    db.execSQL("ALTER TABLE alert ADD COLUMN accessoryVibrateId TEXT DEFAULT '1'")
                    db.execSQL("ALTER TABLE alert ADD COLUMN accessoryIsVibrate INTEGER DEFAULT 1")
                    db.execSQL("ALTER TABLE batteryAlert ADD COLUMN accessoryVibrateId TEXT DEFAULT '1'")
                    db.execSQL("ALTER TABLE batteryAlert ADD COLUMN accessoryIsVibrate INTEGER DEFAULT 1")
                    db.execSQL("ALTER TABLE data ADD COLUMN accessoryVibrateId TEXT DEFAULT '1'")
                    db.execSQL("ALTER TABLE data ADD COLUMN accessoryIsVibrate INTEGER DEFAULT 1")
                    oldVersion = 42
                }
                // Entered at either 42 or 43, and both land on 44, so the account fix runs once.
                // Rows are read, corrected in memory by fixOutlookTypes and written back by id
                // through updateAccounts. Unlike repairObsoleteDb, this step drops no table.
                42, 43 -> {
                    // fix bad outlook types
                    val accounts = readAccounts(db)
                    fixOutlookTypes(accounts)
                    updateAccounts(db, accounts)
                    oldVersion = 44
                }
                44 -> {
                    // No try. After the five columns are added, ttsPreBody is filled for every
                    // existing alert row. An empty table updates zero rows, and that is only
                    // logged.
                    db.execSQL("ALTER TABLE alert ADD COLUMN ttsBefore TEXT")
                    db.execSQL("ALTER TABLE alert ADD COLUMN ttsReadSender INTEGER DEFAULT 1")
                    db.execSQL("ALTER TABLE alert ADD COLUMN ttsReadBody INTEGER DEFAULT 0")
                    db.execSQL("ALTER TABLE alert ADD COLUMN ttsPreBody TEXT")
                    db.execSQL("ALTER TABLE alert ADD COLUMN ttsBodyN INTEGER DEFAULT -1")
                    val values = ContentValues()
                    values.put("ttsPreBody", "Message Body")
                    val cnt = db.update("alert", values, null, null)
                    if (cnt <= 0) {
                        Log.e(tag, "update error case 3: $values")
                    }
                    oldVersion = 45
                }
                45 -> {
                    try {
                        // One try covers both columns, so if the first ALTER fails the second is
                        // skipped.
                        db.execSQL("ALTER TABLE notification ADD COLUMN spam_status INTEGER DEFAULT 0")
                        db.execSQL("ALTER TABLE notification ADD COLUMN spam_confidence REAL DEFAULT 0.0")
                    } catch (e: SQLiteException) {
                        e.printStackTrace()
                    }
                    oldVersion = 46
                }
                46 -> {
                    db.execSQL("ALTER TABLE alert ADD COLUMN triggerType INTEGER DEFAULT 0")
                    oldVersion = 47
                }
                47 -> {
                    // Creates contact with the same statement onCreate uses.
                    db.execSQL(createContactSql)
                    oldVersion = 48
                }
                48 -> {
                    try {
                        db.execSQL("ALTER TABLE notification ADD COLUMN spam_reason INTEGER DEFAULT 0")
                    } catch (e: SQLiteException) {
                        e.printStackTrace()
                    }
                    oldVersion = 49
                }
                49 -> {
                    // alert_name is added without a default, so existing history rows hold NULL
                    // there.
                    db.execSQL("ALTER TABLE history ADD COLUMN alert_name TEXT")
                    oldVersion = 50
                }
                50 -> oldVersion = 51
                51 -> {
                    try {
                        // Four separate try blocks let each missing column be added on its own.
                        // After them, the two rows from insertMaterialThemes are appended to
                        // popup.
                        db.execSQL("ALTER TABLE popup ADD COLUMN message_text_color TEXT")
                    } catch (e: SQLiteException) {
                        e.printStackTrace()
                    }
                    try {
                        db.execSQL("ALTER TABLE popup ADD COLUMN message_text_size INTEGER DEFAULT 20")
                    } catch (e: SQLiteException) {
                        e.printStackTrace()
                    }
                    try {
                        db.execSQL("ALTER TABLE popup ADD COLUMN button_style INTEGER DEFAULT 0")
                    } catch (e: SQLiteException) {
                        e.printStackTrace()
                    }
                    try {
                        db.execSQL("ALTER TABLE popup ADD COLUMN button_row_style INTEGER DEFAULT 1")
                    } catch (e: SQLiteException) {
                        e.printStackTrace()
                    }
                    insertMaterialThemes(db)
                    oldVersion = 52
                }
                52 -> {
                    val values = ContentValues()
                    // Sets type to 0 on every alert row whose type is not 1. Example: rows of type
                    // 1, 2 and 5 end as 1, 0 and 0. For a NULL type, type!=1 evaluates to NULL, so
                    // such rows stay unchanged. The update count is not checked.
                    values.put("type", 0)
                    db.update("alert", values, "type!=1", null)
                    oldVersion = 53
                }
                53 -> {
                    db.execSQL("ALTER TABLE alert ADD COLUMN ttsOn INTEGER DEFAULT 0")
                    oldVersion = 54
                }
                54 -> {
                    // These three columns default to 0, matching the alert CREATE statement.
                    db.execSQL("ALTER TABLE alert ADD COLUMN ttsSpeed INTEGER DEFAULT 0")
                    db.execSQL("ALTER TABLE alert ADD COLUMN ttsPauses INTEGER DEFAULT 0")
                    db.execSQL("ALTER TABLE alert ADD COLUMN ttsPitch INTEGER DEFAULT 0")
                    oldVersion = 55
                }
                55 ->
                {
                    try {
                        db.execSQL("ALTER TABLE notification ADD COLUMN markDeleted INTEGER DEFAULT 0")
                    } catch (e: SQLiteException) {
                        e.printStackTrace()
                    }
                    oldVersion = 56
                }
                56 -> {
                    // Creates whitelist with the same statement onCreate uses.
                    db.execSQL(createWhitelistSql)
                    oldVersion = 57
                }
                57 -> {
                    // The two flags default to 0, and the texts stay NULL on existing rows, the
                    // same as on fresh tables.
                    db.execSQL("ALTER TABLE alert ADD COLUMN replace_sender INTEGER DEFAULT 0")
                    db.execSQL("ALTER TABLE alert ADD COLUMN sender_replacement TEXT")
                    db.execSQL("ALTER TABLE alert ADD COLUMN replace_subject INTEGER DEFAULT 0")
                    db.execSQL("ALTER TABLE alert ADD COLUMN subject_replacement TEXT")
                    oldVersion = 58
                }
                58 -> {
                    // Last step. Its target, 59, must equal the version passed to the helper's
                    // constructor.
                    db.execSQL(CREATE_MESSAGE)
                    oldVersion = 59
                }
                else -> Logger.error(tag, "Serious DB error -- upgrade sequence not correct")
            }
            // Without tailrec, every step adds a stack frame, so an upgrade from version 0 nests
            // about 59 calls.
            return upgradeSteps(db, oldVersion, newVersion) // recursive recall
        }

        /**
         * SQLiteOpenHelper calls this inside its transaction when the stored version is below 59,
         * and afterwards stores 59 itself, so the Int that upgradeSteps returns is not used. An
         * obsolete database that has not yet been repaired is rebuilt by repairObsoleteDb instead
         * of being stepped, and no step runs.
         */
        override fun onUpgrade(
            db: SQLiteDatabase, oldVersion: Int, newVersion: Int
        ) {
            val ctx = context
            if (AppInfoHelper.hasObsoleteDatabase(ctx) && !AppInfoHelper.isDatabaseRepaired(ctx)) {
                Logger.warn(tag, "Repairing obsolete DB")
                repairObsoleteDb(db)
                return
            }
            Logger.warn(tag, "Upgrading DB")
            upgradeSteps(db, oldVersion, newVersion)
        }
    }

    /**
     * Builds the shared matcher. Each table name under AppConfig.AUTHORITY maps to the code that
     * query, insert, update and delete switch on, so the codes must stay the same in all four.
     * Only the bare table paths are registered, so a URI with an appended id, such as one insert
     * returns, matches no code.
     */
    protected fun initUriMatcher() {
        AlertDatabase.initTableUris()
        // Any path not registered below makes match return NO_MATCH, which is -1.
        uriMatcher = UriMatcher(UriMatcher.NO_MATCH)
        uriMatcher!!.addURI(AppConfig.AUTHORITY, "batteryAlert", 1)
        uriMatcher!!.addURI(AppConfig.AUTHORITY, "account", 2)
        uriMatcher!!.addURI(AppConfig.AUTHORITY, "folder", 3)
        uriMatcher!!.addURI(AppConfig.AUTHORITY, "history", 4)
        uriMatcher!!.addURI(AppConfig.AUTHORITY, "profile", 5)
        uriMatcher!!.addURI(AppConfig.AUTHORITY, "alert", 6)
        uriMatcher!!.addURI(AppConfig.AUTHORITY, "trigger", 7)
        uriMatcher!!.addURI(AppConfig.AUTHORITY, "schedule", 8)
        uriMatcher!!.addURI(AppConfig.AUTHORITY, "message", 9)
        // msg gets code 16 even though it is registered between message and ews. The codes decide
        // the table, not the order of registration.
        uriMatcher!!.addURI(AppConfig.AUTHORITY, "msg", 16)
        uriMatcher!!.addURI(AppConfig.AUTHORITY, "ews", 10)
        uriMatcher!!.addURI(AppConfig.AUTHORITY, "data", 11)
        uriMatcher!!.addURI(AppConfig.AUTHORITY, "popup", 12)
        uriMatcher!!.addURI(AppConfig.AUTHORITY, "vibrate", 13)
        uriMatcher!!.addURI(AppConfig.AUTHORITY, "autoRespond", 14)
        uriMatcher!!.addURI(AppConfig.AUTHORITY, "notification", 15)
        uriMatcher!!.addURI(AppConfig.AUTHORITY, "canned", 17)
        uriMatcher!!.addURI(AppConfig.AUTHORITY, "email", 18)
        uriMatcher!!.addURI(AppConfig.AUTHORITY, "contact", 19)
        uriMatcher!!.addURI(AppConfig.AUTHORITY, "whitelist", 20)
        matcherReady = true
    }

    /**
     * Returns AlertDatabase.providerName for every URI, whether it matches a code or not.
     */
    override fun getType(uri: Uri): String {
        return AlertDatabase.providerName
    }

    /**
     * Callback for the messages posted by scheduleNotify. It recovers the Uri recorded under the
     * bundle's string and passes it on. Returning true marks the message as handled. A string with
     * no entry gives null, which processNotifications logs.
     */
    override fun handleMessage(msg: Message): Boolean {
        val b = msg.data
        val uriString = b.getString("uri")
        val uri = pendingUris[uriString]
        processNotifications(uri)
        return true
    }

    /**
     * Inserts values into the table for the URI code and returns the new row's URI, built from
     * that table's URI in AlertDatabase plus the row id. It returns null when the URI matches
     * nothing or the insert fails. On success it schedules a delayed notification on the row URI
     * rather than the request URI. Cursors watching the table URI still receive it, because
     * setNotificationUri registers for descendant URIs too.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        // Opens the writable database before matching, so even an unmatched call can run the
        // helper's onCreate or onUpgrade.
        val rowID = dbHelper!!.writableDatabase
        var resultingUri: Uri? = null
        when (uriMatcher!!.match(uri)) {
            1 -> {
                val rowId = rowID.insert("batteryAlert", null, values)
                // insert returns -1 on failure, so a rowId of 0 or less is treated as a failure
                // and logged.
                if (rowId > 0) {
                    resultingUri = ContentUris.withAppendedId(AlertDatabase.batteryAlertTableUri, rowId)
                    scheduleNotify(resultingUri)
                } else {
                    Log.i(tag, "insert failed: $uri")
                }
            }
            2 -> {
                val rowId = rowID.insert("account", null, values)
                // The cache is cleared before the result is checked, so a failed account insert
                // also drops it.
                clearAccountCache()
                if (rowId > 0) {
                    resultingUri = ContentUris.withAppendedId(AlertDatabase.getAccountTableUri(), rowId)
                    scheduleNotify(resultingUri)
                } else {
                    Log.i(tag, "insert failed: $uri")
                }
            }
            3 -> {
                val rowId = rowID.insert("folder", null, values)
                if (rowId > 0) {
                    resultingUri = ContentUris.withAppendedId(AlertDatabase.getFolderTableUri(), rowId)
                    scheduleNotify(resultingUri)
                } else {
                    Log.i(tag, "insert failed: $uri")
                }
            }
            4 -> {
                val rowId = rowID.insert("history", null, values)
                if (rowId > 0) {
                    resultingUri = ContentUris.withAppendedId(AlertDatabase.historyTableUri, rowId)
                    scheduleNotify(resultingUri)
                } else {
                    Log.i(tag, "insert failed: $uri")
                }
            }
            5 -> {
                val rowId = rowID.insert("profile", null, values)
                if (rowId > 0) {
                    resultingUri = ContentUris.withAppendedId(AlertDatabase.profileTableUri, rowId)
                    scheduleNotify(resultingUri)
                } else {
                    Log.i(tag, "insert failed: $uri")
                }
            }
            6 -> {
                val rowId = rowID.insert("alert", null, values)
                if (rowId > 0) {
                    resultingUri = ContentUris.withAppendedId(AlertDatabase.alertTableUri, rowId)
                    scheduleNotify(resultingUri)
                } else {
                    Log.i(tag, "insert failed: $uri")
                }
            }
            7 -> {
                val rowId = rowID.insert("trigger", null, values)
                if (rowId > 0) {
                    resultingUri = ContentUris.withAppendedId(AlertDatabase.triggerTableUri, rowId)
                    scheduleNotify(resultingUri)
                } else {
                    Log.i(tag, "insert failed: $uri")
                }
            }
            8 -> {
                val rowId = rowID.insert("schedule", null, values)
                if (rowId > 0) {
                    resultingUri = ContentUris.withAppendedId(AlertDatabase.scheduleTableUri, rowId)
                    scheduleNotify(resultingUri)
                } else {
                    Log.i(tag, "insert failed: $uri")
                }
            }
            9 -> {
                // message and msg (case 16) have TEXT _id keys. rowId here is SQLite's internal
                // rowid, so the returned URI carries that number, not the _id text.
                val rowId = rowID.insert("message", null, values)
                if (rowId > 0) {
                    resultingUri = ContentUris.withAppendedId(AlertDatabase.messageTableUri, rowId)
                    scheduleNotify(resultingUri)
                } else {
                    Log.i(tag, "insert failed: $uri")
                }
            }
            10 -> {
                val rowId = rowID.insert("ews", null, values)
                if (rowId > 0) {
                    resultingUri = ContentUris.withAppendedId(AlertDatabase.getEwsStateUri(), rowId)
                    scheduleNotify(resultingUri)
                } else {
                    Log.i(tag, "insert failed: $uri")
                }
            }
            11 -> {
                val rowId = rowID.insert("data", null, values)
                if (rowId > 0) {
                    resultingUri = ContentUris.withAppendedId(AlertDatabase.getDataAlertTableUri(), rowId)
                    scheduleNotify(resultingUri)
                } else {
                    Log.i(tag, "insert failed: $uri")
                }
            }
            12 -> {
                val rowId = rowID.insert("popup", null, values)
                if (rowId > 0) {
                    resultingUri = ContentUris.withAppendedId(AlertDatabase.popupTableUri, rowId)
                    scheduleNotify(resultingUri)
                } else {
                    Log.i(tag, "insert failed: $uri")
                }
            }
            13 -> {
                val rowId = rowID.insert("vibrate", null, values)
                if (rowId > 0) {
                    resultingUri = ContentUris.withAppendedId(AlertDatabase.getVibrateTableUri(), rowId)
                    scheduleNotify(resultingUri)
                } else {
                    Log.i(tag, "insert failed: $uri")
                }
            }
            14 -> {
                val rowId = rowID.insert("autoRespond", null, values)
                if (rowId > 0) {
                    resultingUri = ContentUris.withAppendedId(AlertDatabase.autoRespondTableUri, rowId)
                    scheduleNotify(resultingUri)
                } else {
                    Log.i(tag, "insert failed: $uri")
                }
            }
            15 -> {
                val rowId = rowID.insert("notification", null, values)
                if (rowId > 0) {
                    resultingUri = ContentUris.withAppendedId(AlertDatabase.notificationTableUri, rowId)
                    scheduleNotify(resultingUri)
                } else {
                    Log.i(tag, "insert failed: $uri")
                }
            }
            16 -> {
                val rowId = rowID.insert("msg", null, values)
                if (rowId > 0) {
                    resultingUri = ContentUris.withAppendedId(AlertDatabase.getMessagesUri(), rowId)
                    scheduleNotify(resultingUri)
                } else {
                    Log.i(tag, "insert failed: $uri")
                }
            }
            17 -> {
                val rowId = rowID.insert("canned", null, values)
                if (rowId > 0) {
                    resultingUri = ContentUris.withAppendedId(AlertDatabase.cannedTableUri, rowId)
                    scheduleNotify(resultingUri)
                } else {
                    Log.i(tag, "insert failed: $uri")
                }
            }
            18 -> {
                val rowId = rowID.insert("email", null, values)
                if (rowId > 0) {
                    resultingUri = ContentUris.withAppendedId(AlertDatabase.getEmailTableUri(), rowId)
                    scheduleNotify(resultingUri)
                } else {
                    Log.i(tag, "insert failed: $uri")
                }
            }
            19 -> {
                val rowId = rowID.insert("contact", null, values)
                if (rowId > 0) {
                    resultingUri = ContentUris.withAppendedId(AlertDatabase.contactTableUri, rowId)
                    scheduleNotify(resultingUri)
                } else {
                    Log.i(tag, "insert failed: $uri")
                }
            }
            20 -> {
                val rowId = rowID.insert("whitelist", null, values)
                if (rowId > 0) {
                    resultingUri = ContentUris.withAppendedId(AlertDatabase.getWhitelistTableUri(), rowId)
                    scheduleNotify(resultingUri)
                } else {
                    Log.i(tag, "insert failed: $uri")
                }
            }
        }

        return resultingUri
    }

    /**
     * Fills the URI matcher first, then creates the helper. The database file is opened, created
     * or upgraded on the first writableDatabase call.
     */
    override fun onCreate(): Boolean {
        initUriMatcher()
        context?.let {
            val packageName: String = it.packageName
            Log.d(tag, "Provider Package = $packageName")
        }

        dbHelper = DatabaseHelper(context)
        return true
    }

    /**
     * Set once in onCreate. Every request dereferences it with !!, so a request that arrives
     * before onCreate throws.
     */
    private var dbHelper: DatabaseHelper? = null

    /**
     * Maps the URI code to a table and runs a plain query with the caller's projection, selection
     * and sort order, with no grouping. An unmatched URI gets an empty cursor with a single _id
     * column and no notification URI, and a null result from the builder is replaced by the same
     * empty cursor. A real cursor watches the request URI, so it receives the immediate notices
     * from delete and update and the delayed ones from insert.
     */
    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor {
        val sqlBuilder = SQLiteQueryBuilder()
        when (uriMatcher!!.match(uri)) {
            1 -> sqlBuilder.tables = "batteryAlert"
            2 -> sqlBuilder.tables = "account"
            3 -> sqlBuilder.tables = "folder"
            4 -> sqlBuilder.tables = "history"
            5 -> sqlBuilder.tables = "profile"
            6 -> sqlBuilder.tables = "alert"
            7 -> sqlBuilder.tables = "trigger"
            8 -> sqlBuilder.tables = "schedule"
            9 -> sqlBuilder.tables = "message"
            10 -> sqlBuilder.tables = "ews"
            11 -> sqlBuilder.tables = "data"
            12 -> sqlBuilder.tables = "popup"
            13 -> sqlBuilder.tables = "vibrate"
            14 -> sqlBuilder.tables = "autoRespond"
            15 -> sqlBuilder.tables = "notification"
            16 -> sqlBuilder.tables = "msg"
            17 -> sqlBuilder.tables = "canned"
            18 -> sqlBuilder.tables = "email"
            19 -> sqlBuilder.tables = "contact"
            20 -> sqlBuilder.tables = "whitelist"
            else -> {
                Logger.warn(tag, "Error: No Such Table exists notify support " + uriMatcher!!.match(uri))
                return MatrixCursor(arrayOf("_id"))
            }
        }

        // Reads also go through writableDatabase, so the first request of any kind can create or
        // upgrade the database file.
        val dbs = dbHelper!!.writableDatabase
        val c: Cursor = sqlBuilder.query(dbs, projection, selection, selectionArgs, null, null, sortOrder)
            ?: MatrixCursor(arrayOf("_id"))

        // Without a context the cursor is returned without a notification URI and reports no
        // changes.
        val ctx = context ?: return c
        c.setNotificationUri(ctx.contentResolver, uri)
        return c
    }

    /**
     * Updates the matching rows in the URI's table and returns the count. An unmatched URI returns
     * 0. The request URI is notified immediately, and only when at least one row changed, so an
     * update that touches nothing sends no notification. Each matched branch logs the values on
     * success and a failure line otherwise.
     */
    override fun update(
        uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?
    ): Int {
        val db = dbHelper!!.writableDatabase
        val updateCnt = when (uriMatcher!!.match(uri)) {
            1 -> db.update("batteryAlert", values, selection, selectionArgs).also {
                if (it > 0) Log.i(tag, "DB Updated:$values")
                else Log.i(tag, "DB failed")
            }
            2 -> db.update("account", values, selection, selectionArgs).also {
                if (it > 0) {
                    Log.i(tag, "DB Updated:$values")
                    // Only account updates that include the hidden column clear the cached account
                    // count. Other account edits leave it in place.
                    if (values!!.containsKey("hidden")) clearAccountCache()
                }
                else Log.i(tag, "DB failed")
            }
            3 -> db.update("folder", values, selection, selectionArgs).also {
                if (it > 0) Log.i(tag, "DB Updated:$values")
                else Log.i(tag, "DB failed")
            }
            4 -> db.update("history", values, selection, selectionArgs).also {
                if (it > 0) Log.i(tag, "DB Updated:$values")
                else Log.i(tag, "DB failed")
            }
            5 -> db.update("profile", values, selection, selectionArgs).also {
                if (it > 0) Log.i(tag, "DB Updated:$values")
                else Log.i(tag, "DB failed")
            }
            6 -> db.update("alert", values, selection, selectionArgs).also {
                if (it > 0) Log.i(tag, "DB Updated:$values")
                else Log.i(tag, "DB failed")
            }
            7 -> db.update("trigger", values, selection, selectionArgs).also {
                if (it > 0) Log.i(tag, "DB Updated:$values")
                else Log.i(tag, "DB failed")
            }
            8 -> db.update("schedule", values, selection, selectionArgs).also {
                if (it > 0) Log.i(tag, "DB Updated:$values")
                else Log.i(tag, "DB failed")
            }
            9 -> db.update("message", values, selection, selectionArgs).also {
                if (it > 0) Log.i(tag, "DB Updated:$values")
                else Log.i(tag, "DB failed")
            }
            10 -> db.update("ews", values, selection, selectionArgs).also {
                if (it > 0) Log.i(tag, "DB Updated:$values")
                else Log.i(tag, "DB failed")
            }
            11 -> db.update("data", values, selection, selectionArgs).also {
                if (it > 0) Log.i(tag, "DB Updated:$values")
                else Log.i(tag, "DB failed")
            }
            12 -> db.update("popup", values, selection, selectionArgs).also {
                if (it > 0) Log.i(tag, "DB Updated:$values")
                else Log.i(tag, "DB failed")
            }
            13 -> db.update("vibrate", values, selection, selectionArgs).also {
                if (it > 0) Log.i(tag, "DB Updated:$values")
                else Log.i(tag, "DB failed")
            }
            14 -> db.update("autoRespond", values, selection, selectionArgs).also {
                if (it > 0) Log.i(tag, "DB Updated:$values")
                else Log.i(tag, "DB failed")
            }
            15 -> db.update("notification", values, selection, selectionArgs).also {
                if (it > 0) Log.i(tag, "DB Updated:$values")
                else Log.i(tag, "DB failed")
            }
            16 -> db.update("msg", values, selection, selectionArgs).also {
                if (it > 0) Log.i(tag, "DB Updated:$values")
                else Log.i(tag, "DB failed")
            }
            17 -> db.update("canned", values, selection, selectionArgs).also {
                if (it > 0) Log.i(tag, "DB Updated:$values")
                else Log.i(tag, "DB failed")
            }
            18 -> db.update("email", values, selection, selectionArgs).also {
                if (it > 0) Log.i(tag, "DB Updated:$values")
                else Log.i(tag, "DB failed")
            }
            19 -> db.update("contact", values, selection, selectionArgs).also {
                if (it > 0) Log.i(tag, "DB Updated:$values")
                else Log.i(tag, "DB failed")
            }
            20 -> db.update("whitelist", values, selection, selectionArgs).also {
                if (it > 0) Log.i(tag, "DB Updated:$values")
                else Log.i(tag, "DB failed")
            }
            else -> 0
        }

        if (updateCnt > 0) notifyUriChanged(uri)
        return updateCnt
    }

    /**
     * Static state shared by every instance of the provider and its subclasses.
     */
    companion object {
        private var matcherReady = false
        /**
         * Set by initUriMatcher. Each provider onCreate replaces it with a new matcher that holds
         * the same entries.
         */
        private var uriMatcher: UriMatcher? = null
    }
}
