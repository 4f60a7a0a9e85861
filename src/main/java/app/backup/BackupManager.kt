/*
 * Backs up and restores database content through a ContentResolver, as JSON text in one file under
 * the app's external files directory. exportBackup puts the sections chosen by its flags into one
 * root object: a header with db_version, accounts with their folders, profiles with alerts and
 * each alert's triggers and schedules, the whitelist, and history. It writes that object first,
 * then one segment for each notification-table row, each segment followed by a text marker and
 * each optionally encrypted. importBackup reverses this: readBackupJson splits the stream at the
 * markers, inserts the trailing rows as it reads them and returns the root object, whose arrays
 * are then inserted parent first so new row ids can be written into the children. The shared prefs
 * field must be loaded before importProfiles runs, and one progressListener serves both
 * directions.
 */
package app.backup

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.DatabaseUtils
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import app.alerts.AlertDatabase
import logging.Logger
import app.prefs.PreferenceHelper
import crypto.HexAesCipher
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object BackupManager {

    private val TAG = BackupManager::class.java.name
    /**
     * Loaded by importBackup and exportBackup and read with !! by importProfiles; it holds
     * whichever preferences the latest of those calls loaded.
     */
    private var prefs: SharedPreferences? = null
    /**
     * Guard set for the length of exportBackup and cleared in its finally block.
     */
    private var exporting = false
    /**
     * One listener shared by export and import; both paths dereference it with !! once trailing
     * rows are involved.
     */
    private var progressListener: ProgressListener? = null

    // A null projection selects all columns
    private val accountColumns: Array<String>? = null
    private val folderColumns: Array<String>? = null
    private val profileColumns: Array<String>? = null
    private val profileAlertColumns: Array<String>? = null
    private val scheduleColumns: Array<String>? = null
    private val triggerColumns: Array<String>? = null
    private val sourceColumns: Array<String>? = null
    private val whitelistColumns: Array<String>? = null
    private val historyColumns: Array<String>? = null

    /**
     * Set this before an export with flag 8 or an import whose file has trailing rows, or the !!
     * in those loops throws inside their try blocks.
     */
    @JvmStatic
    fun setProgressListener(progressListener: ProgressListener?) {
        BackupManager.progressListener = progressListener
    }

    /**
     * Imports a backup file.
     * Returns 0 on success, 1 if the data could not be parsed, 2 if the backup is from an
     * older database version, 3 if the file could not be read and 4 if the backup is from
     * a newer database version.
     */
    @JvmStatic
    fun importBackup(context: Context, fileUri: Uri): Int {
        // Stored in the shared field because importProfiles reads it to pick the active profile.
        prefs = PreferenceHelper.getPreferences(context)
        // Any trailing rows have already been inserted before the version check below, except when
        // the header's db_version is not 58. A null result means the stream could not be opened,
        // decrypted or parsed, and maps to 3.
        val rootJson = readBackupJson(context, fileUri)
        if (rootJson == null) {
            Logger.error(TAG, "Transfer:loadJson object null")
            return 3
        }
        if (rootJson.has("header")) {
            try {
                // A missing header key or a missing or unreadable db_version throws JSONException,
                // which is only printed, so the import continues. For example, 57 returns 2, 59
                // returns 4, and only 58 goes on.
                val dbVersion = rootJson.getJSONObject("header").getInt("db_version")
                if (dbVersion < 58) {
                    return 2
                }
                if (dbVersion > 58) {
                    return 4
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        // Existing profiles, alerts, triggers and schedules are deleted only when the alert table
        // holds exactly two rows and the backup has profiles. Otherwise imported rows are added
        // beside the existing ones.
        if (hasTwoAccounts(context) && rootJson.has("profiles")) {
            clearTables(context)
        }
        try {
            // Each top-level array is optional. A JSONException from a value that is not an array
            // returns 1, and sections inserted before it stay in place.
            if (rootJson.has("accounts")) {
                importAccounts(context, rootJson.getJSONArray("accounts"))
            }
            if (rootJson.has("profiles")) {
                importProfiles(context, rootJson.getJSONArray("profiles"))
            }
            if (rootJson.has("whitelist")) {
                importWhitelist(context, rootJson.getJSONArray("whitelist"))
            }
            if (rootJson.has("history")) {
                importHistory(context, rootJson.getJSONArray("history"))
            }
            return 0
        } catch (e: JSONException) {
            e.printStackTrace()
            return 1
        }
    }

    /**
     * Returns null if an export is already running
     */
    @JvmStatic
    @Synchronized
    fun exportBackup(context: Context, flags: Int): File? {
        // Because the method is @Synchronized, a call from another thread waits for the lock until
        // the running export has cleared the flag.
        if (exporting) {
            return null
        }

        exporting = true
        prefs = PreferenceHelper.getPreferences(context)

        var backupFile: File? = null
        try {
            val fileDirectory = context.getExternalFilesDir(null)
            // Every export uses the same file name, and the first writeToFile call below does not
            // append, so each export replaces the previous file.
            backupFile = File(fileDirectory, AppConfig.BACKUP_FILE_NAME)

            val rootJson = JSONObject()
            // Every export writes the header, so an unencrypted root segment contains the text
            // db_version; readBackupJson relies on this to detect encryption.
            rootJson.put("header", buildHeader())
            // 2: accounts
            if ((flags and 2) == 2) {
                rootJson.put("accounts", readAccounts(context))
            }
            // 4: profiles
            if ((flags and 4) == 4) {
                rootJson.put("profiles", readProfiles(context))
            }
            // 16: whitelist
            if ((flags and 16) == 16) {
                rootJson.put("whitelist", readWhitelist(context))
            }
            // 8: history
            if ((flags and 8) == 8) {
                rootJson.put("history", readHistory(context))
            }
            // The file layout is root, marker, row, marker, row, marker. Whether each segment is
            // encrypted depends on the preference that writeToFile reads.
            writeToFile(context, backupFile.absolutePath, rootJson.toString(), false, true)
            writeToFile(context, backupFile.absolutePath, "===br3^k===", true, false)
            // Flag 8 also appends every notification-table row as its own segment; on import,
            // readBackupJson inserts these rows.
            if ((flags and 8) == 8) {
                exportAccountFiles(backupFile.absolutePath, context)
            }

        } catch (e: JSONException) {
            e.printStackTrace()
            // The File is still returned after a JSONException, even though nothing may have been
            // written to it.
            return backupFile
        } finally {
            exporting = false
        }
        return backupFile
    }

    /**
     * Appends each notification-table row as a segment followed by a plain marker, and reports 1,
     * 2, 3 and so on to progressListener after each row. If the listener is null, the !! throws
     * after the first row is written, and the catch ends the loop.
     */
    private fun exportAccountFiles(absolutePath: String, context: Context) {
        val r = context.contentResolver

        val values = ContentValues()
        try {
            r.query(AlertDatabase.notificationTableUri, sourceColumns,
                    null, null, null)
                    ?.use { cursor ->
                        var i = 0
                        while (cursor.moveToNext()) {
                            // values is reused for every row, so clearing it keeps columns from
                            // the previous row out of this one.
                            values.clear()
                            DatabaseUtils.cursorRowToContentValues(cursor, values)

                            val json = valuesToJson(values)
                            val j = json.toString()
                            writeToFile(context, absolutePath, j, true, true)
                            writeToFile(context, absolutePath, "===br3^k===", true, false)
                            progressListener!!.onProgress(++i)
                        }
                    }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Creates a background thread that backs up accounts and profiles
     */
    fun startAutoBackup(context: Context) {
        // The thread is started and not kept; its export goes through the synchronized
        // exportBackup with flags 6.
        Thread { runAutoBackup(context) }.start()
    }

    @JvmStatic
    fun isAutoBackupEnabled(context: Context?): Boolean {
        val prefs = PreferenceHelper.getPreferences(context)
        return prefs.getBoolean("transfer_auto_backup", false)
    }

    fun isAutoBackupDue(context: Context?): Boolean {
        val prefs = PreferenceHelper.getPreferences(context)
        // With no stored time, the default of 0 makes a backup due at once. After a run at time T,
        // the next one is due from T + 172800000 ms.
        val lastBackup = prefs.getLong("transfer_last_auto_backup_time", 0)
        // due 48 hours after the last automatic backup
        return lastBackup + 172800000 <= System.currentTimeMillis()
    }

    private fun runAutoBackup(context: Context) {
        val prefs = PreferenceHelper.getPreferences(context)
        // The time is stamped before exporting, so an export that returns null still pushes the
        // next automatic backup back by 48 hours.
        prefs.edit().putLong("transfer_last_auto_backup_time", System.currentTimeMillis()).apply()
        // 6: accounts and profiles
        exportBackup(context, 6)
    }

    /**
     * Returns the root object from the first segment, or null on any exception. Rows inserted
     * before a failure stay in the table.
     */
    private fun readBackupJson(context: Context, importFile: Uri): JSONObject? {
        var inputStream: InputStream? = null
        try {
            try {
                inputStream = context.applicationContext.contentResolver.openInputStream(importFile)
            } catch (e: FileNotFoundException) {
                val parts = importFile.toString().split("%3A").toTypedArray()
                if (parts.size >= 2) {
                    inputStream = context.applicationContext.contentResolver.openInputStream(Uri.parse("file://" + parts[1]))
                }
            }

            var next = readUntilMarker(inputStream)
            // An unencrypted header contains db_version, so its absence is taken to mean the file
            // is encrypted, and every later segment is decrypted as well.
            val isEncrypted = !next.contains("db_version")
            if (isEncrypted) {
                next = HexAesCipher.decrypt(context, "BACKUP_KEY_PLACEHOLDER", next)
            }
            // Text that is not JSON after decryption throws here and ends in the outer catch with
            // null.
            val rootJson = JSONObject(next)
            val header = rootJson.optJSONObject("header")
            // optInt falls back to 58, so a db_version that is not a number counts as a match and
            // rows are still inserted.
            val versionMismatch = header != null && header.has("db_version") &&
                    header.optInt("db_version", 58) != 58
            var i = 0
            // Rows after the first marker are inserted here, while the file is still being read.
            // They are skipped when the header carries a db_version that importBackup will
            // reject with 2 or 4.
            while (!versionMismatch) {
                var additionalAccount = readUntilMarker(inputStream)
                // readUntilMarker returns an empty string at the end of the stream; two adjacent
                // markers would also produce one and end the loop.
                if (TextUtils.isEmpty(additionalAccount)) {
                    Log.d(TAG, "found end")
                    break
                }
                if (isEncrypted) {
                    additionalAccount = HexAesCipher.decrypt(context, "BACKUP_KEY_PLACEHOLDER", additionalAccount)
                    Log.d(TAG, "" + additionalAccount)
                }
                // A failed insert is logged and skipped without advancing the count, so progress
                // counts inserted rows only. A segment that is not valid JSON throws instead, and
                // the whole read returns null.
                if (!importRecord(context, JSONObject(additionalAccount))) {
                    Logger.warn(TAG, "Importing training email failed: Trying next one")

                } else {
                    progressListener!!.onProgress(++i)
                }
            }
            inputStream!!.close()
            return rootJson
        } catch (e: Exception) {
            try {
                inputStream?.close()
            } catch (ignored: IOException) {
            }
            // Any failure returns null, including one that happens after some trailing rows were
            // inserted.
            return null
        }

    }

    /**
     * Reads one byte at a time and keeps the last 11 characters in sbMarker as a window the length
     * of the marker. It stops at the end of the stream or just after a marker, leaving the stream
     * at the start of the next segment.
     */
    private fun readUntilMarker(inputStream: InputStream?): String {
        // Throwing here makes a stream that could not be opened end in readBackupJson's catch.
        if (inputStream == null) throw IllegalArgumentException("was passed a null stream")
        val sbMarker = StringBuilder()
        val sb = StringBuilder()
        var c: Int
        while (true) {
            c = inputStream.read()
            if (c < 0) {
                break
            }
            // Each byte value from 0 to 255 becomes one char, so sb holds the raw bytes until they
            // are decoded at the end.
            sbMarker.append(c.toChar())
            if (sbMarker.length > 11) {
                sbMarker.deleteCharAt(0)
            }
            sb.append(c.toChar())
            // Testing for '=' first avoids building the window string for most bytes, since the
            // marker ends with that character.
            if (c.toChar() == '=' && sbMarker.toString() == "===br3^k===") {
                // Removes the 11 marker characters already appended to sb.
                sb.delete(sb.length - 11, sb.length)
                break
            }
        }

        // ISO-8859-1 turns each char back into its original byte, which UTF-8 then decodes. For
        // example, bytes C3 A9 become chars U+00C3 and U+00A9, return to C3 A9, and decode to é.
        return String(sb.toString().toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
    }

    /**
     * Inserts one trailing segment into the notification table without its _id, so the provider
     * assigns a new one. Returns false only when insert returns null.
     */
    private fun importRecord(context: Context, source: JSONObject): Boolean {
        val r = context.contentResolver
        source.remove("_id")
        val values = toContentValues(source)

        if (r.insert(AlertDatabase.notificationTableUri, values) == null)
        {
            Log.d(TAG, "insert failed " + values);
            return false

        }
        return true
    }

    private fun hasTwoAccounts(context: Context): Boolean {
        val v = context.contentResolver
        val c = v.query(AlertDatabase.alertTableUri, null, null, null, null)
        // True only when the alert-table query has exactly two rows; a null cursor gives false,
        // and use closes the cursor.
        return c?.use { it.count == 2 } ?: false;

    }

    /**
     * Empties four tables and resets active_profile_id to -1, so importProfiles makes the first
     * profile it inserts active. Accounts, folders, whitelist, history and notification rows are
     * kept.
     */
    private fun clearTables(context: Context) {
        val r = context.contentResolver;
        r.delete(AlertDatabase.profileTableUri, null, null);
        r.delete(AlertDatabase.alertTableUri, null, null);
        r.delete(AlertDatabase.triggerTableUri, null, null);
        r.delete(AlertDatabase.scheduleTableUri, null, null);
        val prefs = PreferenceHelper.getPreferences(context)
        prefs.edit().putInt("active_profile_id", -1).apply()
    }

    /**
     * Inserts each history object as a new row without its _id. An entry that is not an object is
     * skipped through the caught JSONException, and a failed insert is only logged.
     */
    private fun importHistory(context: Context, history: JSONArray?) {
        val r = context.contentResolver
        for (i in 0 until history!!.length()) {
            try {
                val rec = history.getJSONObject(i)
                rec.remove("_id")
                val values = toContentValues(rec)
                if (r.insert(AlertDatabase.historyTableUri, values) == null) {
                    Log.d(TAG, "insert failed " + values)

                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Copies every history row, _id included, as an object of string values. A query failure or
     * null cursor returns whatever was gathered, possibly an empty array.
     */
    private fun readHistory(context: Context): JSONArray {
        val r = context.contentResolver

        val history = JSONArray()
        val values = ContentValues()
        try {
            r.query(AlertDatabase.historyTableUri, historyColumns,
                    null, null, null)
                    ?.use { cursor ->
                        var i = 0
                        while (cursor.moveToNext()) {
                            values.clear()
                            DatabaseUtils.cursorRowToContentValues(cursor, values)
                            history.put(i++, valuesToJson(values))
                        }
                    }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return history
    }

    /**
     * Follows the same pattern as importHistory, for the whitelist table.
     */
    private fun importWhitelist(context: Context, whitelist: JSONArray?) {
        val r = context.contentResolver
        for (i in 0 until whitelist!!.length()) {
            try {
                val rec = whitelist.getJSONObject(i)
                rec.remove("_id")
                val values = toContentValues(rec)
                if (r.insert(AlertDatabase.getWhitelistTableUri(), values) == null) {
                    Log.d(TAG, "insert failed " + values)

                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Works like readHistory for the whitelist table; importWhitelist drops the exported _id
     * again.
     */
    private fun readWhitelist(context: Context): JSONArray {
        val r = context.contentResolver

        val whitelist = JSONArray()
        val values = ContentValues()
        try {
            r.query(AlertDatabase.getWhitelistTableUri(), whitelistColumns,
                    null, null, null)
                    ?.use { cursor ->
                        var i = 0
                        while (cursor.moveToNext()) {
                            values.clear()
                            DatabaseUtils.cursorRowToContentValues(cursor, values)
                            whitelist.put(i++, valuesToJson(values))
                        }
                    }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return whitelist
    }

    /**
     * A profile without an alerts array throws before its insert and is skipped. The new id comes
     * from the last path segment of the returned URI and is passed to importAlerts, which writes
     * it into each alert's profile_id.
     */
    private fun importProfiles(context: Context, profiles: JSONArray?) {
        val r = context.contentResolver
        for (i in 0 until profiles!!.length()) {
            try {
                val rec = profiles.getJSONObject(i)
                val alerts = rec.getJSONArray("alerts")
                rec.remove("alerts")
                rec.remove("_id")
                val values = toContentValues(rec)
                val inserted = r.insert(AlertDatabase.profileTableUri, values)
                if (inserted != null) {
                    val profileId = inserted.lastPathSegment
                    // Only a profile inserted while the value is -1 becomes active. For example,
                    // after clearTables, a first insert returning …/7 stores 7 and later profiles
                    // leave it alone.
                    if (prefs!!.getInt("active_profile_id", -1) == -1) {
                        val editor = prefs!!.edit()
                        editor.putInt("active_profile_id", profileId!!.toInt()).apply()
                    }
                    importAlerts(context, profileId, alerts)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Leaves these columns and the row id out of the exported account; importAccounts sets hidden
     * back to 0.
     */
    private fun stripAccountFields(values: ContentValues) {
        values.remove("lastScanTime")
        values.remove("disconnects")
        values.remove("shownDisconnects")
        values.remove("hidden")
        values.remove("_id")
    }

    /**
     * stripProfileId and stripAlertId both remove only _id, so it makes no difference that
     * readAlerts uses one and readProfiles the other.
     */
    private fun stripProfileId(values: ContentValues) {
        values.remove("_id")
    }

    private fun stripAlertId(values: ContentValues) {
        values.remove("_id")
    }

    /**
     * Exports only rows where hidden=0. Each account's _id is read before stripping, so its
     * folders can be found by account_id and nested under "folders".
     */
    private fun readAccounts(context: Context): JSONArray {
        val r = context.contentResolver

        val accounts = JSONArray()
        val values = ContentValues()
        try {
            r.query(AlertDatabase.getAccountTableUri(), accountColumns, "hidden=0",
                    null, null)
                    ?.use { accountsCursor ->
                        var i = 0
                        while (accountsCursor.moveToNext()) {
                            values.clear()
                            DatabaseUtils.cursorRowToContentValues(accountsCursor, values)

                            val accountId = values.getAsString("_id")
                            stripAccountFields(values)
                            val account = valuesToJson(values)
                            // readFolders runs a second query for each account while the accounts
                            // cursor is still open.
                            account.put("folders", readFolders(context, accountId!!))
                            accounts.put(i++, account)
                        }
                    }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return accounts
    }

    /**
     * Each profile's _id is captured before removal and used to nest its alerts, so the exported
     * profile carries no id of its own.
     */
    private fun readProfiles(context: Context): JSONArray {
        val r = context.contentResolver

        val profiles = JSONArray()
        val values = ContentValues()
        try {
            r.query(AlertDatabase.profileTableUri, profileColumns,
                    null, null, null)
                    ?.use { profilesCursor ->
                        var i = 0
                        while (profilesCursor.moveToNext()) {
                            values.clear()
                            DatabaseUtils.cursorRowToContentValues(profilesCursor, values)

                            val profileId = values.getAsString("_id")
                            stripAlertId(values)
                            val alertJson = valuesToJson(values)
                            alertJson.put("alerts", readAlerts(context, profileId!!))
                            profiles.put(i++, alertJson)
                        }
                    }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return profiles
    }

    /**
     * Finds alerts by profile_id, which stays in the exported object but is overwritten on import.
     * Triggers and schedules are nested by each alert's _id, which is removed from the alert
     * object.
     */
    private fun readAlerts(context: Context, profileId: String): JSONArray {
        val r = context.contentResolver

        val alerts = JSONArray()
        val values = ContentValues()
        try {
            r.query(AlertDatabase.alertTableUri, profileAlertColumns, "profile_id=?",
                    arrayOf(profileId), null)
                    ?.use { alertsCursor ->
                        var i = 0
                        while (alertsCursor.moveToNext()) {
                            values.clear()
                            DatabaseUtils.cursorRowToContentValues(alertsCursor, values)

                            val alertId = values.getAsString("_id")
                            stripProfileId(values)
                            val alertJson = valuesToJson(values)
                            alertJson.put("triggers", readTriggers(context, alertId!!))
                            alertJson.put("schedules", readSchedules(context, alertId))
                            alerts.put(i++, alertJson)
                        }
                    }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return alerts
    }

    /**
     * Exports the schedules of one alert with their own _id and alert_id; importSchedules drops
     * the first and replaces the second.
     */
    private fun readSchedules(context: Context, alertId: String?): JSONArray {
        val r = context.contentResolver

        val schedules = JSONArray()
        val values = ContentValues()
        try {
            r.query(AlertDatabase.scheduleTableUri, scheduleColumns, "alert_id=?",
                    arrayOf(alertId), null)
                    ?.use { schedulesCursor ->
                        var i = 0
                        while (schedulesCursor.moveToNext()) {
                            values.clear()
                            DatabaseUtils.cursorRowToContentValues(schedulesCursor, values)

                            schedules.put(i++, valuesToJson(values))
                        }
                    }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return schedules
    }

    /**
     * Exports the triggers of one alert with their own _id and alert_id; importTriggers drops the
     * first and replaces the second.
     */
    private fun readTriggers(context: Context, alertId: String): JSONArray {
        val r = context.contentResolver

        val triggers = JSONArray()
        val values = ContentValues()
        try {
            r.query(AlertDatabase.triggerTableUri, triggerColumns, "alert_id=?",
                    arrayOf(alertId), null)
                    ?.use { triggersCursor ->
                        var i = 0
                        while (triggersCursor.moveToNext()) {
                            values.clear()
                            DatabaseUtils.cursorRowToContentValues(triggersCursor, values)

                            triggers.put(i++, valuesToJson(values))
                        }
                    }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return triggers
    }

    /**
     * An account without a folders array is skipped before its insert. hidden is forced to 0 so
     * readAccounts will include restored accounts, and the new account id from the returned URI
     * goes to importFolders.
     */
    private fun importAccounts(context: Context, accounts: JSONArray) {
        val r = context.contentResolver
        for (i in 0 until accounts.length()) {
            try {
                val rec = accounts.getJSONObject(i)
                val folders = rec.getJSONArray("folders")
                rec.remove("folders")
                rec.remove("_id")
                rec.put("hidden", 0)
                val values = toContentValues(rec)
                val inserted = r.insert(AlertDatabase.getAccountTableUri(), values)
                if (inserted != null) {
                    val accountId = inserted.lastPathSegment
                    importFolders(context, accountId, folders)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Rewrites profile_id to the newly inserted profile, then takes out the nested arrays so they
     * are not inserted as alert columns. Triggers and schedules are imported only when the alert
     * insert returned a URI, whose last path segment is parsed as the new id.
     */
    private fun importAlerts(context: Context, profileId: String?, alerts: JSONArray?) {
        val r = context.contentResolver
        for (i in 0 until alerts!!.length()) {
            var alertId = 0
            var alertInserted = false
            try {
                val rec = alerts.getJSONObject(i)
                rec.put("profile_id", profileId)
                rec.remove("_id")
                // A missing triggers or schedules array throws here, before the insert, so that
                // alert is skipped.
                val triggers = rec.getJSONArray("triggers")
                val schedules = rec.getJSONArray("schedules")
                rec.remove("triggers")
                rec.remove("schedules")
                val values = toContentValues(rec)
                val inserted = r.insert(AlertDatabase.alertTableUri, values)
                if (inserted == null) {
                    Log.e(TAG, "insert failed: " + values)

                } else {
                    val alertIdStr = inserted.lastPathSegment
                    alertId = alertIdStr!!.toInt()
                    alertInserted = true
                }
                if (alertInserted) {
                    importTriggers(context, alertId, triggers)
                    importSchedules(context, alertId, schedules)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Each trigger loses its exported _id and is bound to the new alertId; an entry that is not an
     * object is skipped through the caught JSONException.
     */
    private fun importTriggers(context: Context, alertId: Int, triggers: JSONArray?) {
        val r = context.contentResolver
        for (i in 0 until triggers!!.length()) {
            try {
                val rec = triggers.getJSONObject(i)
                rec.remove("_id")
                rec.put("alert_id", alertId)
                val values = toContentValues(rec)
                if (r.insert(AlertDatabase.triggerTableUri, values) == null) {
                    Log.e(TAG, "insert failed: " + values)

                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Follows the same pattern as importTriggers, for the schedule table.
     */
    private fun importSchedules(context: Context, alertId: Int, schedules: JSONArray?) {
        val r = context.contentResolver
        for (i in 0 until schedules!!.length()) {
            try {
                val rec = schedules.getJSONObject(i)
                rec.remove("_id")
                rec.put("alert_id", alertId)
                val values = toContentValues(rec)
                if (r.insert(AlertDatabase.scheduleTableUri, values) == null) {
                    Log.e(TAG, "insert failed: " + values)

                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Stores every column as a string from getAsString, so the number 58 is exported as "58".
     * Passing a null value to JSONObject.put removes the key, so null columns are left out of the
     * object.
     */
    private fun valuesToJson(values: ContentValues): JSONObject {
        val keys = values.valueSet()
        val column = JSONObject()

        for ((key) in keys) {
            try {
                column.put(key, values.getAsString(key))
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        return column
    }

    /**
     * Exports the folders of one account, found by account_id; importFolders replaces that column
     * with the new account's id.
     */
    private fun readFolders(context: Context, accountId: String): JSONArray {
        val r = context.contentResolver

        val folders = JSONArray()
        val values = ContentValues()
        try {
            r.query(AlertDatabase.getFolderTableUri(), folderColumns, "account_id=?",
                    arrayOf(accountId), null)
                    ?.use { foldersCursor ->
                        var i = 0
                        while (foldersCursor.moveToNext()) {
                            values.clear()
                            DatabaseUtils.cursorRowToContentValues(foldersCursor, values)
                            folders.put(i++, valuesToJson(values))
                        }
                    }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return folders
    }

    private fun importFolders(context: Context, accountId: String?, folders: JSONArray) {
        val r = context.contentResolver
        for (i in 0 until folders.length()) {
            try {
                val rec = folders.getJSONObject(i)
                rec.remove("_id")
                val values = toContentValues(rec)
                // account_id is replaced with the new account's id. Apart from _id, the folder's
                // own exported columns are kept as they are.
                values.put("account_id", accountId)
                if (r.insert(AlertDatabase.getFolderTableUri(), values) == null) {
                    Log.e(TAG, "insert failed: " + values)

                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Copies every key as a string from getString, so every inserted value is text. A key whose
     * value getString rejects is printed and skipped.
     */
    private fun toContentValues(source: JSONObject): ContentValues {
        val values = ContentValues()
        val keys = source.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            try {
                values.put(key, source.getString(key))
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }
        return values
    }

    /**
     * Writes one segment, appending when pAppend is true and otherwise replacing the file.
     * Exceptions are printed and not thrown, so exportBackup does not see a failed write.
     */
    private fun writeToFile(pActivity: Context, pAbsolutePath: String, data: String,
                            pAppend: Boolean, supports_encryption: Boolean) {
        val file = File(pAbsolutePath)
        // If the delete fails, FileOutputStream opened without append still truncates the file.
        if (file.exists() && !pAppend) {
            if (!file.delete()) {
                Log.e(TAG, "error cannot delete existing file")
            }
        }
        var outputStream: FileOutputStream? = null
        try {
            outputStream = FileOutputStream(file, pAppend)
            val s = String(data.toByteArray(Charsets.UTF_8), Charsets.UTF_8)
            val prefs = PreferenceHelper.getPreferences(pActivity)
            val encryption_disabled = prefs.getBoolean("transfer_disable_encryption", false)
            // Markers are written with supports_encryption false, so readUntilMarker can find them
            // in an encrypted file.
            if (supports_encryption && !encryption_disabled) {
                val encData = HexAesCipher.encrypt(pActivity, "BACKUP_KEY_PLACEHOLDER", s)

                // HexAesCipher's output is written as UTF-8 text, matching how readBackupJson
                // passes each segment back to decrypt.
                outputStream.write(encData.toByteArray(Charsets.UTF_8))
            } else {
                outputStream.write(s.toByteArray(Charsets.UTF_8))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
    }

    /**
     * The 58 written here must match the value checked in importBackup and readBackupJson; a
     * backup with any other number is rejected with 2 or 4.
     */
    private fun buildHeader(): JSONObject {
        val header = JSONObject()
        try {
            header.put("db_version", 58)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return header
    }

    /**
     * Receives a running count starting at 1: rows written by exportAccountFiles or rows inserted
     * by readBackupJson. It is called on whichever thread does the work, for example the
     * auto-backup thread.
     */
    interface ProgressListener {
        fun onProgress(progress: Int)
    }
}
