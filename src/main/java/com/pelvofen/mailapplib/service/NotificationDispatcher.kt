/*
 * Turns a stored alert row and a message's fields into alerts: spam screening, sound or speech
 * playback, a system notification or popup, accessory messages, an optional copy in the SMS inbox,
 * auto-replies, history entries and timed repeats. getOrCreate hands out one process-wide
 * instance, and the repeat queue and spam manager sit in the companion, so every caller shares
 * them. showNotification is the main path; when an alert row asks for repeats it queues a
 * StatusRecord and arms one exact alarm for whichever record is due first. repeatNotification
 * takes that alarm's notification_id, replays the record through replayNotification and
 * triggerNotifications back into showNotification with isRepeat set (which stops re-queuing), then
 * arms the next alarm. Stored text is decrypted with HexAesCipher; in the notification paths a
 * failed decryption leaves the stored value in place.
 */
package com.pelvofen.mailapplib.service

import app.alerts.AlertDatabase
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.database.Cursor
import android.database.DatabaseUtils
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.provider.ContactsContract
import android.text.TextUtils
import android.util.Log
import app.backup.AppConfig
import iap.VersionChecker
import app.backup.StatusRecord
import app.backup.StringIds
import app.backup.ViewFactory
import com.pelvofen.mailapplib.service.mail.MailAppServiceStarter
import crypto.CipherSeeds
import crypto.HexAesCipher
import app.ews.EwsDriver
import logging.Logger
import app.notification.EmailNotifier
import app.notification.NotificationIdGenerator
import app.notification.NotificationSender
import app.notify.NotificationSplitter
import app.prefs.PreferenceHelper
import app.spam.ContactLookup
import spam.ForegroundChecker
import app.spam.SmsSender
import app.spam.SnoozeChecker
import app.spam.SpamManager
import java.io.IOException
import java.util.LinkedList
import java.util.Locale
import javax.mail.Message
import javax.mail.MessagingException
import javax.mail.Multipart
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeBodyPart
import org.jsoup.Jsoup

/**
 * Instances come only from getOrCreate through the private constructor, and the Context passed on
 * that first call is kept by the static instance for the life of the process.
 */
@Suppress("WeakerAccess")
class NotificationDispatcher private constructor(private val context: Context) {
    /**
     * elapsedRealtime of the last time a system notification was built; wasRecentlyNotified
     * compares against it to space alerts two seconds apart. It starts at 0, so once the device
     * has been up more than two seconds the first alert is never delayed.
     */
    private var lastRingTime: Long = 0
    /**
     * Message source for countAttachments, which dereferences it with !!; setMessage must supply
     * it before showNotification runs spam screening with attachment blocking turned on.
     */
    private var message: Message? = null
    /**
     * Both are resolved on first use rather than in the constructor, so building the singleton
     * does no preference or controller work.
     */
    private val preferences: SharedPreferences by lazy { PreferenceHelper.get(context) }
    private val alertController: AlertController by lazy { AlertController.getInstance(context) }

    companion object {

        private val TAG = NotificationDispatcher::class.java.name

        /**
         * Pending repeat records, shared by every caller because the list lives in the companion.
         * enqueueRepeat keeps at most one record per index, and the alarm always targets the
         * record that nextNotification picks from this list.
         */
        private val repeatQueue = LinkedList<StatusRecord>()

        /**
         * Created at most once, by an instance built while AppConfig.isSpamEnabled is true.
         * shouldMoveToSpam dereferences it with !!, and that method only runs under the same flag.
         */
        private var spamManager: SpamManager? = null

        private var instance: NotificationDispatcher? = null

        /**
         * Synchronized on the companion so two threads cannot both build an instance; the context
         * from the first call is the one kept, and later contexts are ignored.
         */
        @Synchronized
        fun getOrCreate(context: Context): NotificationDispatcher {
            return instance ?: NotificationDispatcher(context).also { instance = it }
        }

        /**
         * Writes a copy of the email into the SMS provider's inbox as an already-read message.
         * When ets_body_n is set (-1 means no limit) the body is cut to that many characters and
         * gets an ellipsis only if text was dropped; then the subject line goes in front. Example:
         * ets_body_n 5, subject Hi and body Hello world give Subject: Hi, a blank line, then
         * Hello...
         */
        private fun insertSmsFromEmail(context: Context, addressList: Array<InternetAddress>,
                                       subject: String?, body0: String)
        {
            var body = body0
            val preferences = PreferenceHelper.get(context)
            // A null or empty body becomes an empty string, so the length arithmetic below never
            // sees null.
            if (TextUtils.isEmpty(body)) {
                Logger.i(TAG, "message body empty")
                body = ""
            }
            val nChar = preferences.getInt("ets_body_n", -1)
            if (nChar != -1) {
                val maxChars = body.length
                // n is clamped to the body length, so a limit longer than the text keeps it whole:
                // a limit of 50 on an 11-character body gives n 11 and no ellipsis.
                val n = if (nChar > maxChars) maxChars else nChar

                val originalBody = body
                body = originalBody.substring(0, n)

                if (body.length < maxChars) {
                    body += "..."
                }
            }

            // When the body is empty, whether from the start or after the cut, only the subject
            // line is stored, with no trailing blank line.
            body = if (!TextUtils.isEmpty(body)) {
                "Subject: $subject\n\n$body"
            }
            else "Subject: $subject"

            val contentResolver = context.contentResolver
            val contactsUri = Uri.parse("content://sms")
            val values = ContentValues()

            // adds to sms content db
            var address = resolveSenderName(context, addressList)
            if (TextUtils.isEmpty(address)) {
                address = addressList[0].address
            }

            values.put("address", address)
            values.put("date", System.currentTimeMillis())
            values.put("read", 1) // mark as read
            values.put("type", 1) // 1: inbox
            values.put("body", body)
            // The provider returns null instead of throwing when it refuses the row, so the
            // failure is only logged and the caller carries on.
            val url = contentResolver.insert(contactsUri, values)
            if (url == null) {
                val msg = "Received email, but inserting into SMS DB failed: Is emailToSMS the default app?"
                Logger.i(TAG, msg)
            }
        }

        /**
         * Returns the phone number that ContactLookup finds for one of the addresses among visible
         * contacts, or an empty string when any step throws, including a null cursor reaching the
         * !! below. The finally block closes the cursor in every case.
         */
        private fun resolveSenderName(context: Context, addresses: Array<InternetAddress>): String
        {
            var address = ""
            var cursor: Cursor? = null
            try {
                cursor = context.contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, ContactsContract.Contacts.IN_VISIBLE_GROUP + "=?", arrayOf("1"),
                                null)
                val pos = ContactLookup.indexOfSender(context, addresses, cursor!!)
                address = ContactLookup.getPhoneNumberAt(context, cursor, pos)
            } catch (ex: Exception) {
                ex.printStackTrace()
                address = ""
            } finally {
                cursor?.close()
            }
            return address
        }

        /**
         * Re-posts a stored notification row as a wearable notification. data4 and accessoryBody
         * are decrypted separately, and a field whose decryption throws keeps its stored value.
         * For type 0 the two are joined with a blank line, so Hello and World give Hello, blank
         * line, World; any other type shows the first field alone. Each call takes a new id from
         * NotificationIdGenerator, and _id must be present because of the !!.
         */
        private fun showSavedNotification(context: Context, values: ContentValues)
        {
            val alertName = values.getAsString("senderName")

            var preview = values.getAsString("data4")
            try {
                preview = HexAesCipher.decrypt(context.applicationContext, CipherSeeds.NOTIFICATION, preview!!)
            }  catch (ex: Exception)
            {
                ex.printStackTrace()
            }

            val type = values.getAsInteger("type")
            var iconUrl = values.getAsString("accessoryBody")
            try {
                iconUrl =
                    HexAesCipher.decrypt(context.applicationContext, CipherSeeds.NOTIFICATION, iconUrl!!)
            }  catch (ex: Exception)
            {
                ex.printStackTrace()
            }

            val body = if (type != null && type == 0)
            {
                """
                $preview
                
                $iconUrl
                """.trimIndent()
            }
            else preview

            val rowId = values.getAsInteger("_id")
            val notificationId = NotificationIdGenerator(context).nextId()

            NotificationSender.sendWearNotification(context, notificationId, rowId!!, alertName, alertName, body, "")
        }

        /**
         * Replays the newest rowPos rows of the notification table, oldest first, sleeping 200 ms
         * between posts. The start position is count - rowPos - 1 and moveToNext advances before
         * each read: with 10 rows and rowPos 3 it starts at 6 and shows rows 7, 8 and 9. When
         * rowPos is count or more the position is clamped to -1, so every row is shown; rowPos 0
         * shows none.
         */
        private fun processRepeatsAsync(context: Context, rowPos: Int)
        {

            val contentResolver = context.contentResolver
            val uri = AlertDatabase.notificationTableUri
            val cursor = contentResolver.query(uri, null, null,
                    null, "_id ASC")

            if (cursor == null) {
                return
            }

            // use closes the cursor even if showSavedNotification throws partway through.
            cursor.use {
                val count = cursor.count
                val rowPosition = count - rowPos - 1
                cursor.moveToPosition(if (rowPosition < -1) -1 else rowPosition)

                while (cursor.moveToNext()) {
                    val values = ContentValues()
                    DatabaseUtils.cursorRowToContentValues(cursor, values)
                    showSavedNotification(context, values)
                    try {
                        Thread.sleep(200L)
                    } catch (ex: InterruptedException) {
                        ex.printStackTrace()
                    }

                }
            }
        }

        /**
         * Runs processRepeatsAsync on a new thread so its sleeps do not block the caller. The
         * rowId argument is used as a count of newest rows to replay, not as a row id.
         */
        fun startSync(context: Context, rowId: Int)
        {
            Thread { processRepeatsAsync(context, rowId) }.start()
        }
    }

    /**
     * Builds the shared SpamManager only when spam screening is enabled; later instances reuse it.
     */
    init {
        if (AppConfig.isSpamEnabled && spamManager == null) {
            spamManager = SpamManager(context)
        }
    }

    /**
     * Picks the record with the least time left and sets its fireTime as an elapsedRealtime
     * instant. Time left is size minus the time since timestamp. Example: size 300000 (5 minutes),
     * timestamp 1000000 and now 1120000 give 180000 left and fireTime 1300000. A record overdue by
     * less than 720000 ms fires now; one overdue by that much or more is only logged and is
     * returned with its fireTime unchanged. Ties keep the record queued earlier, and an empty
     * queue returns null.
     */
    private fun nextNotification(): StatusRecord? {
        var msg: StatusRecord? = null
        if (repeatQueue.size == 0) {
            Log.w(TAG, "nextNotification(): no repeat Notifications")
            return null
        }
        var minElapsed = java.lang.Long.MAX_VALUE
        for (oNotification in repeatQueue) {
            val curTime = SystemClock.elapsedRealtime()
            val elapsed = oNotification.size - (curTime - oNotification.timestamp)

            if (elapsed < minElapsed) {
                msg = oNotification
                minElapsed = elapsed
            }
        }
        if (minElapsed <= 0) {
            if (Math.abs(minElapsed) >= 720000L) {
                Logger.w(TAG, msg!!.label + " discarding too old")
            } else {
                val curTime = SystemClock.elapsedRealtime()
                msg!!.fireTime = curTime
            }
        } else if (msg != null) {
            val curTime = SystemClock.elapsedRealtime()
            msg.fireTime = curTime + minElapsed
        }
        return msg
    }

    private fun resetSoundState() {
    }

    /**
     * Removes the record by identity. The alarm is not re-armed here; repeatNotification does that
     * in its finally block.
     */
    private fun removeNotification(orec: StatusRecord) {
        repeatQueue.remove(orec)
    }

    /**
     * millis is an absolute elapsedRealtime instant, normally next.fireTime, not a delay from now.
     */
    private fun scheduleRepeat(millis: Long, bundle: Bundle) {
        val intent = Intent(context, MailAppServiceStarter::class.java)
        intent.putExtras(bundle)
        intent.action = AppConfig.alarmAction
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // fireTime is measured on elapsedRealtime, so the alarm must use the
        // ELAPSED_REALTIME_WAKEUP base. Every call uses the same component, action and request
        // code 0, so only one repeat alarm is ever pending and each call replaces the last, extras
        // included.
        am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, millis,
                PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
    }

    /**
     * True within two seconds of the last system notification; showNotification then calls
     * pauseBeforeAlert so back-to-back alerts are spaced. Example: last ring at 50000 and now
     * 51500 give a difference of 1500, which is within 2000, so the next alert waits.
     */
    private fun wasRecentlyNotified(): Boolean {
        return SystemClock.elapsedRealtime() - lastRingTime <= 2000
    }

    /**
     * Reloads the alert row whose _id is orec.state and sends it back through triggerNotifications
     * with repeat true, so showNotification neither queues another repeat nor auto-responds again.
     * orec.index is the notification info row id. If the alert row is gone nothing is shown, but
     * repeatNotification still counts the attempt.
     */
    private fun replayNotification(orec: StatusRecord) {
        val values = ContentValues()
        val cursor = context.contentResolver.query(AlertDatabase.alertTableUri, null, "_id=?",
                arrayOf(orec.state.toString()), null)
        try {
            if (cursor?.moveToFirst() == true) {
                DatabaseUtils.cursorRowToContentValues(cursor, values)
                val profileName = ""
                val alertId = orec.index
                val label = orec.label
                triggerNotifications(profileName, values, alertId, label, true)
            }
        } finally {
            cursor?.close()
        }
    }

    /**
     * Rebuilds the arguments for showNotification from notification info row rowId: sender from
     * data2, subject from data4 (defaulting to (No Subject)), and preview and body both from
     * data3. Each is decrypted with the NOTIFICATION seed and kept as stored if decryption throws.
     * A missing row only logs and ends the replay. replyTo, accountId, type, folder, msgId and the
     * alert's name must be non-null because of the !! below.
     */
    private fun triggerNotifications(profileName: String, values: ContentValues, rowId: Int, label: String?, repeat: Boolean)
    {
        val cv = loadNotificationInfo(rowId)
        if (cv == null) {
            Log.e(TAG, "triggerNotifications: notificationInfoCv is null for id=$rowId — skipping")
            return
        }

        var sender = cv.getAsString("data2")
        // A null sender becomes empty, so decrypt is never handed null here.
        if (sender == null) {
            sender = ""
        }

        try {
            sender = HexAesCipher.decrypt(context, CipherSeeds.NOTIFICATION, sender)
        } catch (ex: Exception)
        {
            ex.printStackTrace()
        }

        var subject = cv.getAsString("data4")
        try {
            subject = HexAesCipher.decrypt(context, CipherSeeds.NOTIFICATION, subject!!)
        }catch (ex: Exception) {
            ex.printStackTrace()
        }

        // Covers both a null subject and one that decrypts to empty.
        if (TextUtils.isEmpty(subject)) {
            subject = "(No Subject)"
        }
        val replyTo = cv.getAsString("replyTo")
        val accountId = cv.getAsInteger("accountId")

        // body preview
        var bodyPreview = cv.getAsString("data3")
        try {
            bodyPreview = HexAesCipher.decrypt(context, CipherSeeds.NOTIFICATION,
                    bodyPreview ?: "")
        }catch (ex: Exception) {
            ex.printStackTrace()
        }

        var body = cv.getAsString("data3")
        try {
            body = HexAesCipher.decrypt(context, CipherSeeds.NOTIFICATION,
                    body ?: "")
        }catch (ex: Exception) {
            ex.printStackTrace()
        }

        val aType = cv.getAsInteger("type")
        val msgId = cv.getAsString("msgId")
        val folder = cv.getAsString("folder")
        val alertName = values.getAsString("name")

        if (bodyPreview != null) {
            showNotification(profileName, alertName!!, values, rowId, aType!!, sender, replyTo!!,
                    subject, bodyPreview, body!!, accountId!!, folder!!, msgId!!, label, null, repeat, null)
        }
    }

    /**
     * Records the row as spam with status 1, score 1.0 and the given reason code, and bumps the
     * stat_auto_detected counter. Moving the message itself is left to shouldMoveToSpam once all
     * the checks are done.
     */
    private fun moveToSpam(rowId: Int, prob: Double, reason: Int)
    {
        Logger.i(TAG, "Moving to SPAM: $reason")
        AlertDatabase.MessageSpamStore.updateSpamDetails(context, rowId.toString(), 1, 1.0, reason)
        preferences.edit().putInt("stat_auto_detected",
                preferences.getInt("stat_auto_detected", 0) + 1).apply()
    }

    /**
     * Stores the log row that shouldAutoRespond later finds by alert_id and subject to hold back
     * further replies for a day. A refused insert is only logged, so the next matching email is
     * answered again.
     */
    private fun insertAutoResponseRecord(alertId: String, subject: String) {
        val resolver = context.contentResolver
        val contentValues = ContentValues()
        contentValues.put("alert_id", alertId)
        contentValues.put("subject", subject)
        contentValues.put("response_date", System.currentTimeMillis())

        val result = resolver.insert(
                AlertDatabase.autoRespondTableUri,
                contentValues
        )

        if (result == null) {
            Log.e(TAG, "insert failed$contentValues")
        }
    }

    /**
     * Marks a message the user flagged with spam status 4 and counts it in stat_blacklisted.
     */
    private fun markBlacklisted(rowId: Int) {
        Logger.i(TAG, "Email blacklisted by user")
        AlertDatabase.MessageSpamStore.updateSpamStatus(context, rowId.toString(), 4)
        preferences.edit().putInt("stat_blacklisted",
                preferences.getInt("stat_blacklisted", 0) + 1).apply()
    }

    private fun moveToSpamByPhrase(rowId: Int, reason: Int) {
        Logger.i(TAG, "Moving to SPAM: $reason")
        AlertDatabase.MessageSpamStore.updateSpamDetails(context, rowId.toString(), 1, 1.0, reason)
        preferences.edit().putInt("stat_auto_detected",
                preferences.getInt("stat_auto_detected", 0) + 1).apply()
    }

    /**
     * Sleeps the calling thread for the delay preference, in milliseconds, before accessory alerts
     * go out; 0 or a negative value sends at once. An interrupt ends the wait early and sending
     * continues.
     */
    private fun applyDelay()
    {
        val ms = preferences.getInt("delay", 0).toLong()
        if (ms > 0) {
            try {
                Thread.sleep(ms)
            } catch (ex: InterruptedException) {
                ex.printStackTrace()
            }

        }
    }

    /**
     * Builds a repeat record: state holds the alert row id that replayNotification queries, index
     * the notification info row id used as queue key and alarm extra, count the repeats left, and
     * priority the interval in minutes. Example: an interval of 5 gives size 300000.
     */
    private fun createRepeat(id: Int, index: Int, label: String?, maxRepeatCount: Int, repeatIntervalMinutes: Int) {
        val orec = StatusRecord()
        orec.index = index
        orec.state = id
        orec.count = maxRepeatCount
        orec.priority = repeatIntervalMinutes
        // size is the wait before each repeat, in milliseconds, which nextNotification reads.
        orec.size = repeatIntervalMinutes * 60000L
        orec.label = label
        orec.timestamp = SystemClock.elapsedRealtime()
        enqueueRepeat(orec)
    }

    /**
     * Restarts the record's timer and replaces any record with the same index, so each
     * notification has one pending repeat. It then re-arms the single alarm for whichever record
     * nextNotification finds due first, which may be an older record rather than this one.
     */
    private fun enqueueRepeat(oNotification: StatusRecord) {
        oNotification.timestamp = SystemClock.elapsedRealtime() // timer starts now
        val existing = findNotificationById(oNotification.index)
        if (existing != null) {
            repeatQueue.remove(existing)
        }
        repeatQueue.add(oNotification)
        val next = nextNotification()
        if (next != null) {
            val bundle = Bundle()
            bundle.putInt("notification_id", next.index)
            scheduleRepeat(next.fireTime, bundle)
        } else {
            Logger.w(TAG, "Warning 01: repeat info null")
        }
    }

    /**
     * Builds the text the spam filters scan: sender a@b, subject Hi and content text give From:
     * a@b, Subject: Hi, a blank line, then text.
     */
    private fun formatMessageBody(sender: String, subject: String?, rawContent: String): String {
        return "From: $sender\nSubject: $subject\n\n$rawContent"
    }

    /**
     * Sends the auto-reply and reports whether it went out. With a driver, the message goes
     * through ViewFactory.sendEwsMessage, history is logged under groupId, and the result is true
     * unless one of those calls throws, in which case the exception reaches the caller. Otherwise
     * the account row accountRowid is loaded, its user name, password and address are decrypted
     * with the ACCOUNT seed, and the result is true only after sendSmtpMessage returns. A failed
     * query, missing row, failed decryption or send error gives false.
     */
    private fun sendAutoResponse(alertName: String, accountRowid: Int, target: String,
                                 title: String, content: String, groupId: Int, driver: EwsDriver?): Boolean
    {
        var sent = true
        if (driver != null) {
            ViewFactory.sendEwsMessage(driver, target, title, content)
            val profileId = PreferenceHelper.get(context).getInt("active_profile_id", 1)
            val profileName = AlertDatabase.DefaultProfiles.profileName(context, profileId.toString())
            ViewFactory.addHistoryEntry(context, profileName, alertName, target, title, 128, 0, groupId)
            return sent
        }

        val accountCursor: Cursor? = try {
            context.contentResolver.query(AlertDatabase.getAccountTableUri(), null, "_id=?",
                    arrayOf(accountRowid.toString()), null)
        } catch (ex: Exception)
        {
            ex.printStackTrace()
            return false
        }
        // From here on, sent turns true only after sendSmtpMessage returns.
        sent = false

        try {
            // use closes the cursor on every exit and also accepts a null cursor.
            accountCursor.use {
                if (accountCursor?.moveToFirst() == true) {
                    val host = accountCursor.getString(accountCursor.getColumnIndex("smtp_host"))
                    val port = accountCursor.getString(accountCursor.getColumnIndex("smtp_port"))
                    val encSec = accountCursor.getInt(accountCursor.getColumnIndex("use_tls")) == 1
                    val userName = accountCursor.getString(accountCursor.getColumnIndex("userName"))
                    val userEnc = HexAesCipher.decrypt(context.applicationContext,
                            CipherSeeds.ACCOUNT, userName!!)
                    var passEnc = accountCursor.getString(accountCursor.getColumnIndex("password"))
                    // An empty password is passed through as it is, since there is nothing to
                    // decrypt.
                    if (!TextUtils.isEmpty(passEnc)) passEnc = HexAesCipher.decrypt(context.applicationContext,
                            CipherSeeds.ACCOUNT, passEnc!!)

                    val emailEnc = accountCursor.getString(accountCursor.getColumnIndex("emailAddress"))
                    val email = HexAesCipher.decrypt(context.applicationContext,
                            CipherSeeds.ACCOUNT, emailEnc!!)

                    try {
                        val type = accountCursor.getInt(accountCursor.getColumnIndex("type"))
                        val useOs = accountCursor.getInt(accountCursor.getColumnIndex("use_password")) == 1

                        ViewFactory.sendSmtpMessage(context, type, host!!, port!!, encSec, userEnc, passEnc,
                                email, target, title, content, useOs)
                        sent = true
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                        Logger.e(TAG, "Cannot auto respond: " + ex.message)
                    }

                    // A failure while logging history is reported but does not undo sent, so the
                    // reply still counts as delivered.
                    if (sent) {
                        // update log file
                        try {
                            val profileId = PreferenceHelper.get(context).getInt(
                                    "active_profile_id", 1)
                            val profileName = AlertDatabase.DefaultProfiles.profileName(context, profileId.toString())
                            ViewFactory.addHistoryEntry(context, profileName, alertName,
                                target, title, 128, 0, -1)
                        } catch (ex: Exception)
                        {
                            ex.printStackTrace()
                            Logger.e(TAG, "Cannot auto respond: " + ex.message)
                        }
                    }
                }
            }
        } catch (ex: Exception) {
            // Decryption failures and missing columns from the block above land here; sent is
            // still false in those cases.
            ex.printStackTrace()
        }
        return sent
    }

    /**
     * Assembles the text to speak, one section per line: optional ttsBefore, then the sender and
     * the subject, each with an optional label, then the body only if ttsReadBody is 1, then
     * optional ttsAfter. emailId receives the subject from showNotification. Example: ttsBefore
     * New mail, sender a@b, subject Hi and no other settings give New mail, a@b and Hi on three
     * lines.
     */
    private fun buildTtsText(cv: ContentValues, sender: String?, emailId: String?, contentEnc: String?): String
    {
        val buf = StringBuilder()
        var value = cv.getAsString("ttsBefore")
        if (!TextUtils.isEmpty(value)) {
            buf.append(value)
        }

        var readSender = true
        // Sender and subject are read by default. The flag changes that only when its key exists,
        // and a key that is present but holds null turns reading off.
        if (cv.containsKey("ttsReadSender")) {
            try {
                val read = cv.getAsInteger("ttsReadSender")
                readSender = if (read != null) read == 1 else false
            } catch (ex: Exception)
            {
                ex.printStackTrace()
            }

        }

        if (readSender) {
            value = cv.getAsString("ttsPreSender")
            if (!TextUtils.isEmpty(value)) {
                buf.append("\n").append(value) // label
            }
            buf.append("\n").append(sender) // email address
        }

        var readSubject = true
        if (cv.containsKey("ttsReadSubject")) {
            try {
                val read = cv.getAsInteger("ttsReadSubject")
                readSubject = if (read != null) read == 1 else false
            }catch (ex: Exception) {
                ex.printStackTrace()
            }

        }
        if (readSubject) {
            value = cv.getAsString("ttsPreSubjecct") // label
            if (!TextUtils.isEmpty(value)) {
                buf.append("\n").append(value)
            }
            buf.append("\n").append(emailId) // subject
        }

        // the body is only read when explicitly enabled
        var readBody = false

        if (cv.containsKey("ttsReadBody")) {
            try {
                val read = cv.getAsInteger("ttsReadBody")
                readBody = if (read != null) read == 1 else false
            }catch (ex: Exception){
                ex.printStackTrace()
                readBody = false
            }

        }

        if (readBody) {
            value = cv.getAsString("ttsPreBody") // label
            if (!TextUtils.isEmpty(value)) {
                buf.append("\n").append(value)
            }
            buf.append("\n")

            var isCharLimited = true

            // The body is capped at 256 characters unless ttsBodyN is absent or -1. Any other
            // stored value, or a null, applies the same fixed cap rather than its own number, so a
            // 1000-character body with ttsBodyN 100 is read as its first 256 characters.
            if (cv.containsKey("ttsBodyN")) {
                try {
                    val totalChars = cv.getAsInteger("ttsBodyN")
                    isCharLimited = totalChars == null || totalChars != -1
                }
                catch (ex: Exception)
                {
                    ex.printStackTrace()
                    isCharLimited = false
                }
            } else {
                isCharLimited = false
            }

            if (contentEnc != null) {
                if (isCharLimited) {
                    val msgBody = contentEnc.substring(0,
                            Math.min(contentEnc.length, 256))
                    buf.append(msgBody)
                } else {
                    buf.append(contentEnc)
                }
            }
        }

        value = cv.getAsString("ttsAfter")
        if (!TextUtils.isEmpty(value)) {
            buf.append("\n").append(value)
        }

        return buf.toString()
    }

    /**
     * Allows a reply when no earlier reply for this alert has a subject containing the given one,
     * or when the newest such reply is more than a day old. Because insertAutoResponseRecord
     * stores Re: plus the subject, a later email titled Hello matches the stored Re: Hello. A null
     * cursor also allows the reply, while a matching reply sent 23 hours ago blocks it.
     */
    private fun shouldAutoRespond(alertId: String, subject: String?): Boolean {
        // Query to find a record with the alertId and a subject that contains the given subject
        val selection = "alert_id=? AND subject LIKE ?"

        val selectionArgs = arrayOf(alertId, "%$subject%")

        val cursor = context.contentResolver.query(
                AlertDatabase.autoRespondTableUri, null,
                selection,
                selectionArgs,
                "response_date DESC"
        )

        try {
            // If a record exists, check the time difference
            if (cursor != null && cursor.count > 0) {
                cursor.moveToFirst()
                val responseTimeColIndex = cursor.getColumnIndex("response_date")
                val responseTime = cursor.getLong(responseTimeColIndex)

                // Check if one day has passed since the response time
                val currentTime = System.currentTimeMillis()
                val timeElapsed = currentTime - responseTime
                // 86,400,000 ms, which fits in an Int. A gap of exactly one day still blocks,
                // because the test below is strictly greater.
                val oneDayInMillis = 24 * 60 * 60 * 1000

                return timeElapsed > oneDayInMillis
            } else {
                // No previous response found, so we should respond
                return true
            }
        } finally {
            cursor?.close()
        }
    }

    /**
     * Cancels the repeat alarm. The intent matches scheduleRepeat's in component, action and
     * request code, which is what the cancel needs; extras are not part of that match, so the
     * pending alarm is cancelled whatever notification_id it carries.
     */
    private fun cancelAlarm() {
        val intent = Intent(context, MailAppServiceStarter::class.java)
        intent.action = AppConfig.alarmAction
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.cancel(PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE))
    }

    /**
     * Blocks the calling thread for two seconds; an interrupt shortens the wait and the alert goes
     * ahead.
     */
    private fun pauseBeforeAlert() {
        try {
            Thread.sleep(2000)
        } catch (ex: InterruptedException) {
            ex.printStackTrace()
        }

    }

    /**
     * Linear search by index. enqueueRepeat keeps indices unique, so the first match is the only
     * one.
     */
    private fun findNotificationById(id: Int): StatusRecord? {
        for (oNotif2 in repeatQueue) {
            if (oNotif2.index == id) return oNotif2
        }
        return null
    }

    /**
     * Counts the top-level parts of message whose disposition is attachment, ignoring case. Parts
     * inside nested multiparts are not inspected, and a message that is not multipart counts 0. An
     * IOException or MessagingException returns the count reached so far.
     */
    private fun countAttachments(): Int
    {
        var count = 0
        try {
            val content = message!!.content
            if (content is Multipart) {
                val mp = content
                val rows = mp.count
                for (i in 0..(rows - 1)) {
                    val part = mp.getBodyPart(i) as MimeBodyPart
                    if ("attachment".equals(part.disposition, ignoreCase = true)) {
                        count += 1
                    }
                }
            }
        } catch (ex: IOException) {
            ex.printStackTrace()

        } catch (ex: MessagingException) {
            ex.printStackTrace()
        }
        return count
    }

    /**
     * Returns the notification info row as ContentValues, or null when the row is missing or the
     * query throws; the cursor is closed either way.
     */
    private fun loadNotificationInfo(rowId: Int): ContentValues? {
        var cursor: Cursor? = null
        var values: ContentValues? = null
        try {
            cursor = context.contentResolver.query(
                    AlertDatabase.notificationTableUri, null,
                    "_id=?", arrayOf(rowId.toString()), null)
            if (cursor == null || !cursor.moveToFirst()) return null
            values = ContentValues()
            DatabaseUtils.cursorRowToContentValues(cursor, values)
        } catch (ex: Exception) {
            ex.printStackTrace()
        } finally {
            cursor?.close()
        }
        return values
    }

    /**
     * Handles one repeat alarm for the notification_id in args. While count is above zero the
     * alert is replayed, count drops by one and the timer restarts from now; at zero the record is
     * removed. Example: count 3 replays on three alarms, and the third call removes the record.
     * The finally block always re-arms for the next due record, even when the id is unknown or the
     * replay throws, so other queued repeats keep firing.
     */
    fun repeatNotification(args: Bundle) {
        try {
            Log.i(TAG, "repeat list count: ${repeatQueue.size}")
            val notificationId = args.getInt("notification_id")
            val orec = findNotificationById(notificationId)
            if (orec == null) Logger.e(TAG, "cannot repeat notification -- does not exist: $notificationId")
            else {
                Logger.i(TAG, "Repeating notification: ${orec.index}")
                if (orec.count > 0) {
                    replayNotification(orec)
                    orec.count = orec.count - 1
                    val curTime = SystemClock.elapsedRealtime()
                    orec.timestamp = curTime
                }

                // This is a separate test rather than an else, so the record that just used its
                // last repeat is removed in the same call.
                if (orec.count <= 0) {
                    removeNotification(orec)
                }
            }
        } finally {
            val next = nextNotification()
            if (next != null) {
                val bundle = Bundle()
                bundle.putInt("notification_id", next.index)
                scheduleRepeat(next.fireTime, bundle)
            } else {
                Logger.w(TAG, "Warning 01: repeat info null")
            }
        }
    }

    fun hasPendingRepeats(): Boolean {
        return repeatQueue.size > 0
    }

    /**
     * Gives the same answer, but any exception reads as no pending repeats.
     */
    fun hasPendingRepeatsSafely(): Boolean {
        return try {
            hasPendingRepeats()
        } catch (ex: Exception) {
            ex.printStackTrace()
            false
        }
    }

    /**
     * True only when attach_sound is on and the sound type is one of the three logged kinds (8, 64
     * or 16); the sound then goes on the system notification instead of AlertController playback.
     * Any other type, including 1, gives false.
     */
    private fun isAttachSoundType(soundType: Int): Boolean {
        var processFile = false
        val attachSound = preferences.getBoolean("attach_sound", false)

        if (attachSound) {
            Logger.d(TAG, "Attach sound request")
            if (soundType == 8) {
                Logger.d(TAG, "Sound type: Asset")
                processFile = true
            } else if (soundType == 64) {
                Logger.d(TAG, "Sound type: URI")
                processFile = true
            } else if (soundType == 16) {
                Logger.d(TAG, "Sound type: File")
                processFile = true
            }
        }
        return processFile
    }

    /**
     * Runs the spam checks in order and stops at the first branch that applies: the user's isSpam
     * flag, a visible contact (exempt), the custom whitelist (exempt), each enabled script block,
     * the attachment block, then, for type 1 only, the phrase filter and the probability model.
     * Each branch records its verdict through MessageSpamStore. When the result is spam,
     * stat_spam_filtered rises and ViewFactory.moveToSpamFolder is called. Only showNotification
     * calls this, and only with spam screening enabled, which the !! on spamManager relies on.
     */
    private fun shouldMoveToSpam(cvAlerts: ContentValues, rowId: Int, from: String, contents: String, accountId: Int, folder: String,
                                 extraTag: String?, msgId: String): Boolean
    {
        val spamHanBlock = preferences.getBoolean("spam_block_han", false)
        val spamCyrillicBlock = preferences.getBoolean("spam_block_cyrillic", false)
        val spamArabicBlock = preferences.getBoolean("spam_block_arabic", false)
        val spamBlockAttachments = preferences.getBoolean("spam_block_attachments", false)

        var moveToSpam = false
        val isSpam = cvAlerts.getAsInteger("isSpam")
        val type = cvAlerts.getAsInteger("type")
        if (isSpam != null && isSpam == 1) {
            moveToSpam = true
            markBlacklisted(rowId)
            AlertDatabase.MessageSpamStore.updateSpamDetails(context, rowId.toString(), 1, 1.0, 3)
        }
        // if contact, do not scan
        else if (ContactLookup.isInVisibleGroup(context, from) && !from.contains("sampledev")) {
            // Reaching here means the sender is in a visible contact group and the address lacks
            // the literal tested above; the row is recorded as not spam.
            Logger.i(TAG, "Not moving to spam: Sender is a contact")
            AlertDatabase.MessageSpamStore.updateSpamDetails(context, rowId.toString(), 2, 0.0, 4)
        } else if (spamManager!!.isWhitelisted(from)) {
            Logger.i(TAG, "Not moving to spam: Sender is in the custom whitelist")
            AlertDatabase.MessageSpamStore.updateSpamDetails(context, rowId.toString(), 2, 0.0, 14)
        } else if (spamHanBlock && SpamManager.containsCjk(contents)) {
            moveToSpam(rowId, 1.0, 5) // chinese chars blacklisted
            moveToSpam = true

        } else if (spamCyrillicBlock && SpamManager.containsCyrillic(contents)) {
            moveToSpam(rowId, 1.0, 7) // cyrillic chars blacklisted
            moveToSpam = true

        } else if (spamArabicBlock && SpamManager.containsArabic(contents)) {
            moveToSpam(rowId, 1.0, 8) // Arabic chars blacklisted
            moveToSpam = true

        } else if (spamBlockAttachments && countAttachments() > 0) {
            moveToSpam(rowId, 1.0, 6) // attachments blacklisted
            moveToSpam = true
        } else {
            var handled = false
            if (type != null && type == 1 && preferences.getBoolean("spam_spam_phrases", false)) {
                val reason = spamManager!!.classifyEmail(contents)
                // classifyEmail returning 0 means no phrase matched. Null or any other value is
                // treated as spam, and a null is stored as reason 0.
                if (reason == null || reason != 0) {
                    Logger.i(TAG, "SPAM phrase filter found SPAM")
                    moveToSpamByPhrase(rowId, reason ?: 0)
                    moveToSpam = true
                    handled = true
                }
            }
            if (!handled) {
                // The probability model runs only for type 1 with auto_move_spam on, and only when
                // the phrase filter has not already decided.
                if (type == null || type != 1 || !preferences.getBoolean("auto_move_spam", false)) {
                    Log.w(TAG, "Auto move SPAM not enabled")

                } else {
                    // machine learning mode
                    spamManager!!.refreshSpamCount()
                    // spam_confidence is a percentage: the default 90 gives 0.9, so a score of
                    // 0.93 is spam and 0.85 is not. A score of 0.995 or more is spam whatever the
                    // setting, so even a setting of 100 does not let 0.996 through.
                    val confidence = preferences.getInt("spam_confidence", 90) / 100.0
                    try {
                        val prob = spamManager!!.computeScore(contents)
                        if (prob >= confidence || prob >= 0.995) {
                            moveToSpam = true
                            moveToSpam(rowId, prob, 1)
                            moveToSpam = true

                        } else {
                            Logger.i(TAG, "Email classified as NOT SPAM, probability it is SPAM: $prob")
                            AlertDatabase.MessageSpamStore.updateSpamDetails(context, rowId.toString(), 2, prob, 2) // not spam
                        }
                    } catch (ex: Exception) {
                        // A scoring failure leaves the message as not spam and writes no verdict.
                        ex.printStackTrace()
                    }

                }
            }
        }
        if (moveToSpam) {
            preferences.edit().putInt("stat_spam_filtered", preferences.getInt("stat_spam_filtered", 0) + 1).apply()
            Logger.i(TAG, "Moving the email to SPAM")
            ViewFactory.moveToSpamFolder(context, accountId.toString(), folder, extraTag, msgId)
        }
        return moveToSpam
    }

    fun setMessage(msg: Message?) {
        this.message = msg
    }

    /**
     * Main alert path for a message. Spam screening runs first and can end it; then
     * alerts_enabled, snooze and do-not-disturb can each end it before any sound. Otherwise it
     * plays sound or speech, shows a system notification or popup, alerts accessories, optionally
     * copies the email to the SMS inbox, queues repeats and sends an auto-reply (first showing
     * only), forwards prefixed subjects, logs history, and records the current notification row
     * and type. rowId is the notification info row and doubles as the system notification id; cv
     * is the alert row.
     */
    fun showNotification(profileName: String?, alertName: String, cv: ContentValues, rowId: Int, acType: Int, target: String?,
                         replyTo: String, title: String?, body: String, accessoryMessageNoSubject: String, accountRowId: Int,
                         folder: String, msgId: String, tag2: String?, driver: EwsDriver?, isRepeat: Boolean, tag: String?)
    {
        var accessoryMessage = title
        var isSpam = false

        val spamFlag = cv.getAsInteger("isSpam")
        if (spamFlag != null && spamFlag == 1) {
            isSpam = true
        }
        // With screening on, the user's isSpam flag is handled inside shouldMoveToSpam. With it
        // off, a flagged message is still moved, but the alert continues.
        if (AppConfig.isSpamEnabled) {
            preferences.edit().putInt("stat_emails_checked",
                    preferences.getInt("stat_emails_checked", 0) + 1).apply()
            val fullMessageContents = formatMessageBody(replyTo, title, accessoryMessageNoSubject)
            val moveToSpam = shouldMoveToSpam(cv, rowId, replyTo, fullMessageContents, accountRowId,
                    folder, tag, msgId)
            if (moveToSpam) {
                Logger.i(TAG, "Not showing alert, reason: SPAM")
                return
            }
        } else {
            if (isSpam) {
                Logger.i(TAG, "Moving the email to SPAM")
                ViewFactory.moveToSpamFolder(context, accountRowId.toString(), folder, tag, msgId)
            }
        }

        // For type 0 the accessory text is the subject, a blank line, then the body: title Hi and
        // body text give Hi, blank line, text. Other types keep the subject alone.
        if (acType == 0) {
            accessoryMessage = """
                $title
                
                $accessoryMessageNoSubject
                """.trimIndent()
        }

        // These gates come after spam handling, so a muted, snoozed or do-not-disturb period still
        // files spam but makes no sound, queues no repeat and writes no history entry.
        if (!preferences.getBoolean("alerts_enabled", true)) {
            Logger.i(TAG, "Alerts disabled")
            return
        }

        if (SnoozeChecker.isSnoozed(context)) {
            Logger.i(TAG, "Alerts snoozed")
            return
        }

        val dndActive = ViewFactory.isDoNotDisturb(preferences)
        if (dndActive) {
            Logger.i(TAG, "Do not disturb on")
            return
        }

        if (wasRecentlyNotified()) {
            pauseBeforeAlert()
        }

        // wake up screen
        ViewFactory.wakeScreen(context)

        val vibrateIdStr = cv.getAsString("vibrateId")
        // vibrateId and accessoryVibrateId name alert settings rows whose pattern column is read
        // below; both must be non-null.
        val valuesAlerts = AlertDatabase.AlertSettingsReader.readSettingsValues(context, vibrateIdStr!!)

        val eVibrateIdStr = cv.getAsString("accessoryVibrateId")
        val pebbleIsVibrate = cv.getAsInteger("accessoryIsVibrate")
        val valuesDetailed = AlertDatabase.AlertSettingsReader.readSettingsValues(context, eVibrateIdStr!!)
        val isOverrideNotifications = cv.getAsInteger("overrideNotifications")

        val masterSwitchOn = preferences.getBoolean("master_switch", false)
        var useMasterSwitch = masterSwitchOn

        // The master switch leaves only accessory alerts: it skips AlertController playback, the
        // system notification and the popup. If the feature VersionChecker tests is locked, the
        // preference is turned off for good and this alert goes on as if it were off.
        if (masterSwitchOn)
        {
            val purchaseManager = VersionChecker(context)
            if (!purchaseManager.isFeatureUnlocked(2)) {
                Logger.i(TAG, "Master switch enabled: AP02")
                preferences.edit().putBoolean("master_switch", false).apply()
                useMasterSwitch = false
            } else {
                Logger.i(TAG, "Master switch: Watch only: No status bar notifications")
            }
        }
        val vibratePattern = valuesAlerts.getAsString("pattern")
        val pebblePattern = valuesDetailed.getAsString("pattern")
        val soundType = cv.getAsInteger("soundType")

        val attachToNotification = isAttachSoundType(soundType!!)

        // Sound and speech play here only when they are not attached to the system notification,
        // so they never sound twice.
        if (!useMasterSwitch && !attachToNotification) {
            val ttsContents = buildTtsText(cv, target, title, body)
            alertController.playAlert(cv, valuesAlerts, ttsContents)
        }

        val watchAppEnabled = preferences.getBoolean("enable_watch_app", false)

        val appMode = preferences.getInt("notification_mode", 1)

        val toast = cv.getAsInteger("showPopup")
        val showPopup = toast != null && toast == 1

        val isInForeground = ForegroundChecker.isInForeground(context)

        // set when the popup replaces the system notification
        var suppressSystemNotification = false
        val displayPopup: Boolean
        // notification_mode 0 shows the popup whenever shouldShowPopup allows it, alongside any
        // system notification. Mode 1 shows it only when the app is in the foreground, and then it
        // replaces the system notification. Any other mode shows no popup.
        if (appMode == 0) {
            displayPopup = ViewFactory.shouldShowPopup(context, isOverrideNotifications != null && isOverrideNotifications == 1, showPopup)
        } else if (appMode == 1) {
            val shouldShowNotification = ViewFactory.shouldShowPopup(context, isOverrideNotifications != null && isOverrideNotifications == 1, showPopup)
            if (isInForeground && shouldShowNotification) {
                Logger.i(TAG, "Smart mode: App in foreground, showing popup and suppressing system notification")
                suppressSystemNotification = true
                displayPopup = true
            } else {
                Logger.i(TAG, "Smart mode: App in background, standard system notification will be used")
                displayPopup = false
            }
        } else {
            displayPopup = false
        }

        val showSystemTray = cv.getAsInteger("showSystemTray")
        val notifyViaSystemTray = showSystemTray != null && showSystemTray == 1
        val vibrateOnSound = cv.getAsInteger("vibrateOnSound")

        var historySubject = title

        // The system notification needs three things: no popup replacing it,
        // shouldShowSystemNotification allowing it for this alert, and the master switch off.
        // rowId is its id, so a repeat of the same row passes the same id.
        if (!suppressSystemNotification && ViewFactory.shouldShowSystemNotification(context, isOverrideNotifications != null && isOverrideNotifications == 1, notifyViaSystemTray) && !useMasterSwitch) {

            val alertBuilder = EmailNotifier.Builder()
                .setContext(context)
                .setNotificationId(rowId)
                .setRequestId(acType)
                .setSender(target)
                .setBody(title)
                .setSubtitle(accessoryMessageNoSubject)
                .setVibratePattern(vibratePattern)
                .setPriority(vibrateOnSound!!)

            // With the watch app on, the notification is marked local-only and then not posted at
            // all below. lastRingTime is still updated, so alert spacing applies either way.
            if (watchAppEnabled) {
                alertBuilder.setLocalOnly(true)
            }

            alertBuilder.setCategory("mail-app-messages")
            resetSoundState()

            // When the sound is attached, soundFile and soundType go on the notification, and
            // AlertController playback was already skipped above.
            if (attachToNotification) {
                alertBuilder.setSoundUri(cv.getAsString("soundFile"))
                alertBuilder.setSoundStreamId(cv.getAsInteger("soundType")!!)
                alertBuilder.setVibratePattern(vibratePattern)
            }

            if (!watchAppEnabled) {
                alertBuilder.setSendOnce(true)
                alertBuilder.build().postNotifications()
            }
            lastRingTime = SystemClock.elapsedRealtime()
        }else
        {
            if (attachToNotification && !suppressSystemNotification) {
                Logger.w(TAG, "Not playing sound: Attach to notification is turned on, but notification is disabled")
            }
        }

        // update realtime history
        if (displayPopup && !useMasterSwitch) {
            ViewFactory.showPopup(context, rowId, target, replyTo, title, body, accountRowId, tag2, acType)
        }

        val splitLongEmails = preferences.getBoolean("split_long_emails", false)

        val vibrate = preferences.getInt("vibrate", 500)
        val pause = preferences.getInt("pause", 500)
        val count = preferences.getInt("cycles", 3)

        val showAccessory = cv.getAsInteger("showAccessory")
        val showOnAccessory = showAccessory != null && showAccessory == 1
        val alertSystemIsActive = ViewFactory.shouldNotifyAccessories(context, isOverrideNotifications != null && isOverrideNotifications == 1,
                showOnAccessory)

        // Accessory alerts depend only on shouldNotifyAccessories, not on the master switch or the
        // popup choice.
        if (alertSystemIsActive) {
            val iCurrentAccessory = preferences.getInt("current_accessory", -1)
            // The reset is skipped when current_accessory is 3.
            if (iCurrentAccessory != 3) {
                NotificationSender.resetPebbleAlert(context, -1)
            }
            applyDelay()

            // send alert to accessories
            if (splitLongEmails) {
                // With split_long_emails, NotificationSplitter cuts the accessory text and each
                // piece goes to every accessory sender in turn, while the body without the subject
                // is split separately for the last sender. Without it, each sender gets the whole
                // text once.
                val msgSplicer = NotificationSplitter(context)
                val splitSubject = if (accessoryMessage != null) msgSplicer.splitMessage(accessoryMessage) else null
                if (splitSubject != null) {
                    for (line in splitSubject) {
                        NotificationSender.sendPebbleAlert(context, target, line)
                        NotificationSender.sendSonyDetailedAlert(context, rowId.toString(), accountRowId.toString(), target, line, folder, msgId, replyTo, title)
                        NotificationSender.sendLiveViewAlert(context, target, line)
                        NotificationSender.sendMetawatchAlert(context, target, line, vibrate, pause, count)
                        NotificationSender.sendMotoActvAlert(context, target, line)
                    }
                }
                val splitContent = msgSplicer.splitMessage(accessoryMessageNoSubject)
                for (line in splitContent) {
                    NotificationSender.sendToqAlert(context, rowId.toString(), target, title, line)
                }
            } else {
                NotificationSender.sendPebbleAlert(context, target, accessoryMessage)
                NotificationSender.sendSonyDetailedAlert(context, rowId.toString(), accountRowId.toString(), target, accessoryMessage, folder, msgId, replyTo, title)
                NotificationSender.sendLiveViewAlert(context, target, accessoryMessage)
                val detail = """
                    $title
                    
                    $accessoryMessage
                    """.trimIndent()
                NotificationSender.sendMetawatchAlert(context, target, detail, vibrate, pause, count)
                NotificationSender.sendMotoActvAlert(context, target, accessoryMessage)
                NotificationSender.sendToqAlert(context, rowId.toString(), target, title, accessoryMessageNoSubject)
                // The wearable notification gets a new id from NotificationIdGenerator, and the
                // accessory vibration pattern is sent only when accessoryIsVibrate is 1.
                val id = NotificationIdGenerator(context).nextId()

                if (watchAppEnabled) {
                    val tickerTitle = String.format(context.getString(StringIds.email_notification_ticker_text), target)
                    NotificationSender.sendWearNotification(context, id, rowId, tickerTitle, target, accessoryMessage,
                        if (pebbleIsVibrate != null && pebbleIsVibrate == 1) pebblePattern else "")
                }
            }

            NotificationSender.updatePebbleAlert(context, rowId)
        }

        // is_ets copies the email into the SMS inbox. replyTo must parse as an address, and any
        // failure is logged without stopping the alert.
        if (preferences.getBoolean("is_ets", false)) {
            try {
                val addressList = arrayOf(InternetAddress(replyTo))
                insertSmsFromEmail(context, addressList, title, body)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

        }

        // Repeats are queued only on a first showing, never from a replay, so replays cannot
        // multiply. repeatCount -1 becomes Integer.MAX_VALUE, which keeps repeating until the
        // record is cleared, and repeatInterval -1 means no repeat.
        val repeatFlag = cv.getAsInteger("repeat")
        if (repeatFlag != null && repeatFlag == 1 && !isRepeat) {
            var repeatCount = cv.getAsInteger("repeatCount")
            if (repeatCount != null && repeatCount == -1) {
                repeatCount = Integer.MAX_VALUE // infinite
            }
            val repeatInterval = cv.getAsInteger("repeatInterval")
            val alertRowId = cv.getAsInteger("_id")
            if (repeatInterval == null || repeatInterval != -1) { // do not repeat if never
                // _id is the alert row id that replayNotification reloads; rowId is the queue key.
                createRepeat(alertRowId!!, rowId, tag2, repeatCount!!, repeatInterval!!)
            }
        }

        // Auto-replies also happen on a first showing only.
        if (!isRepeat) {
            val isAutoRespond = cv.getAsInteger("auto_respond")
            val autoRespondText = cv.getAsString("auto_response")
            val autoRespond = isAutoRespond != null && isAutoRespond == 1

            if (autoRespond && !TextUtils.isEmpty(autoRespondText)) {
                val alertId = cv.getAsString("_id")
                // Type 0 replies by mail to replyTo at most once a day per alert and subject, and
                // the history subject becomes Re: plus the title whether or not the send succeeds.
                // Other types reply by SMS, with Jsoup stripping the HTML to plain text and no
                // daily check.
                if (acType == 0) {
                    if (shouldAutoRespond(alertId!!, title)) { // Auto respond to the email
                        historySubject = "Re: $title"
                        Logger.i(TAG, "Auto Responding")
                        if (sendAutoResponse(alertName, accountRowId, replyTo, historySubject, autoRespondText!!, -1, driver)) {
                            insertAutoResponseRecord(alertId, historySubject)
                            Logger.i(TAG, "Auto response: Sent")
                        } else {
                            Logger.i(TAG, "Auto response: failed")
                        }
                    } else {
                        Logger.i(TAG, "Previous auto response sent: Not sending")
                    }
                } else {
                    val processedText = Jsoup.parse(autoRespondText).text()
                    val gmailCompatContent = preferences.getBoolean("use_unicode_encoding", false)
                    ViewFactory.sendSms(context, replyTo, processedText, gmailCompatContent)
                }
            }
        }


        // Forwards when the lowercased subject starts with the prefix preference plus a colon:
        // prefix ets gives ets:, so the subject ETS: call me matches.
        if (AppConfig.isEtsEnabled) {
            val smsSender = SmsSender(context)
            val etsPrefix = preferences.getString("prefix", "ets") + ":"

            if (!TextUtils.isEmpty(title) && title != null) {
                val currentLocale = Locale.getDefault()

                if (title.lowercase(currentLocale).startsWith(etsPrefix)) {
                    smsSender.forward(title, accessoryMessageNoSubject)
                } else {
                    Logger.i(TAG, "Cannot find 'ets:' in the subject -- ignoring")
                }
            } else {
                Logger.i(TAG, "Cannot find 'ets:' in the subject -- ignoring")
            }
        }

        // update recent message history
        val overrideSilent = cv.getAsInteger("overrideSilent")

        // overrideSilent must be non-null whenever incognito is off, because the history call
        // unwraps it.
        val icognito = preferences.getBoolean("icognito", false)
        if (!icognito) {
            ViewFactory.addHistoryEntry(context, profileName, alertName, target, historySubject, soundType, overrideSilent!!, rowId)
        } else {
            Logger.i(TAG, "Incognito: No history update")
        }

        // The last shown notification row and its type, written with two separate apply calls.
        preferences.edit().putInt("curr_notification_info_id", rowId).apply()
        preferences.edit().putInt("curr_notification_message_type", acType).apply()
    }

    /**
     * Lighter alert path for a text message. A spam-flagged message is passed to moveToSpamFolder
     * with the inbox folder and nothing else happens. Otherwise alerts_enabled and do-not-disturb
     * are checked (snooze is not), then a system notification or popup, an SMS auto-reply, prefix
     * forwarding and history follow. This path has no AlertController playback, accessory alert or
     * repeat.
     */
    fun showSmsNotification(profileName: String?, alertName: String, cv: ContentValues, rowId: Int, sender: String?,
        replyTo: String, title: String?, body: String, accountRowId: Int,
        msgId: String, tag: String?) {

        val isSpam = cv.getAsInteger("isSpam")
        if (isSpam != null && isSpam == 1) {
            ViewFactory.moveToSpamFolder(context, accountRowId.toString(), "inbox", tag, msgId)
            Logger.i(TAG, "Email identified as spam and moved to spam folder")
            return
        }

        if (!preferences.getBoolean("alerts_enabled", true)) {
            Logger.i(TAG, "Alerts are disabled, skipping notification")
            return
        }

        val dndActive = ViewFactory.isDoNotDisturb(preferences)
        if (dndActive) {
            Logger.i(TAG, "Do Not Disturb is active, skipping notification")
            return
        }
        val showSystemTray = cv.getAsInteger("showSystemTray")
        val notifyViaSystemTray = showSystemTray != null && showSystemTray == 1

        val vibrateOnSound = cv.getAsInteger("vibrateOnSound")

        val forceSend = cv.getAsInteger("overrideNotifications")
        val isForced = forceSend != null && forceSend == 1

        val useMasterSwitch = preferences.getBoolean("master_switch", false)

        val appMode = preferences.getInt("notification_mode", 1)

        val toast = cv.getAsInteger("showPopup")
        val showPopup = toast != null && toast == 1

        val isInForeground = ForegroundChecker.isInForeground(context)

        // set when the popup replaces the system notification
        var suppressSystemNotification = false
        var displayPopup = false

        // Same mode rules as showNotification: mode 0 follows shouldShowPopup, mode 1 shows the
        // popup only in the foreground and then instead of the system notification, and other
        // modes show none.
        if (appMode == 0) {
            displayPopup = ViewFactory.shouldShowPopup(context, isForced, showPopup)
        } else if (appMode == 1) {
            val shouldShowNotification = ViewFactory.shouldShowPopup(context, isForced, showPopup)
            if (isInForeground && shouldShowNotification) {
                Logger.i(TAG, "Smart mode: App in foreground, showing popup and suppressing system notification (SMS)")
                suppressSystemNotification = true
            }
            displayPopup = suppressSystemNotification
        }

        val vibrateIdStr = cv.getAsString("vibrateId")
        val defaultId = "1"
        // Both settings lookups here use row id 1 rather than the ids in cv.
        val valuesAlerts = AlertDatabase.AlertSettingsReader.readSettingsValues(context, defaultId)

        val eVibrateIdStr = cv.getAsString("accessoryVibrateId")
        val pebbleIsVibrate = cv.getAsInteger("accessoryIsVibrate")
        val defaultEId = "1"
        val valuesDetailed = AlertDatabase.AlertSettingsReader.readSettingsValues(context, defaultEId)

        val soundType = cv.getAsInteger("soundType")
        // isAttachSoundType(1) always returns false, since 1 is not one of the accepted sound
        // types, so the sound is never attached in this path.
        val processFile = isAttachSoundType(1)

        val attachToNotification = processFile
        val watchAppEnabled = preferences.getBoolean("enable_watch_app", false)

        val vibratePattern = valuesAlerts.getAsString("pattern")
        val pebblePattern = valuesDetailed.getAsString("pattern")

        // The subtitle is data3 of the notification info row; a missing row leaves it null.
        val notificationInfo = loadNotificationInfo(rowId)

        val phone = notificationInfo?.getAsString("data3")

        if (!suppressSystemNotification && ViewFactory.shouldShowSystemNotification(context, isForced, notifyViaSystemTray) && !useMasterSwitch) {
            val alertBuilder = EmailNotifier.Builder()
                .setContext(context)
                .setNotificationId(rowId)
                .setSender(sender)
                .setBody(title)
                .setSubtitle(phone)
                .setVibratePattern(vibratePattern)
                .setPriority(1)

            if (watchAppEnabled) {
                alertBuilder.setLocalOnly(true)
            }

            resetSoundState()

            if (processFile) {
                alertBuilder.setSoundUri(cv.getAsString("soundFile"))
                alertBuilder.setSoundStreamId(cv.getAsInteger("soundType")!!)
                alertBuilder.setVibratePattern(vibratePattern)
            }

            if (!watchAppEnabled) {
                alertBuilder.setSendOnce(true)
                alertBuilder.build().postNotifications()
            }
            lastRingTime = SystemClock.elapsedRealtime()
        } else {
            if (attachToNotification) {
                Logger.w(TAG, "Not playing sound: Attach to notification is turned on, but notification is disabled")
            }
        }

        // Handle auto-response for SMS
        val isAutoRespond = cv.getAsInteger("auto_respond")
        val autoRespond = isAutoRespond != null && isAutoRespond == 1
        val autoRespondText = cv.getAsString("auto_response")

        // Unlike the email path, this reply is sent on every call, with no daily check against
        // earlier replies.
        if (autoRespond && !TextUtils.isEmpty(autoRespondText)) {
            val processedText = Jsoup.parse(autoRespondText).text()
            val gmailCompatContent = preferences.getBoolean("use_unicode_encoding", false)

            // Send auto-response SMS
            ViewFactory.sendSms(context, replyTo, processedText, gmailCompatContent)
            Logger.i(TAG, "Auto-response SMS sent to $replyTo")
        }

        if (AppConfig.isEtsEnabled) {
            val smsSender = SmsSender(context)
            val etsPrefix = preferences.getString("prefix", "ets") + ":"

            if (!TextUtils.isEmpty(title) && title != null) {
                val currentLocale = Locale.getDefault()
                if (title.lowercase(currentLocale).startsWith(etsPrefix)) {
                    smsSender.forward(title, body)
                    Logger.i(TAG, "Forwarded email to SMS gateway")
                } else {
                    Logger.i(TAG, "Subject does not contain SMS gateway prefix, skipping forward")
                }
            } else {
                Logger.i(TAG, "Subject does not contain SMS gateway prefix, skipping forward")
            }
        }

        // update recent message history
        val icognito = preferences.getBoolean("icognito", false)
        // History records sound type 1 and override flag 1 for every text message.
        if (!icognito) {
            ViewFactory.addHistoryEntry(context, profileName, alertName, sender, title, 1, 1, rowId)
            Logger.i(TAG, "Notification history updated")
        } else {
            Logger.i(TAG, "Incognito mode enabled, skipping history update")
        }

        // update realtime history
        if (displayPopup && !useMasterSwitch) {
            // Here the popup comes after the history entry, the reverse of the order in
            // showNotification.
            ViewFactory.showPopup(context, rowId, sender, replyTo, title, body, accountRowId, null, 1)
        }

        Logger.i(TAG, "SMS notification process completed")
    }

    /**
     * Empties the shared queue and cancels the pending alarm together. If only the queue were
     * cleared, the alarm would still fire for an id that repeatNotification can no longer find,
     * and with the queue empty it would then arm nothing more.
     */
    fun clearRepeats() {
        repeatQueue.clear()
        cancelAlarm()
    }
}
