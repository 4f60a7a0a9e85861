/*
 * Shows mail and SMS alerts on a watch as events in a notification content provider, and carries
 * out the watch's three action buttons against those messages. An add intent reaches
 * onStartCommand, then handleIntent, then insertEvent. insertEvent stores one event row whose
 * friend_key column holds a JSON payload: message ids, reply data, type and the user's command ids
 * cmd1..cmd3. A watch command reaches onReceiveCommand, then a new thread running
 * processReplyAction. That method reads the row back, turns the button into a command id with
 * resolveCommand and calls one handler. Most handlers end by reporting a true/false result through
 * ViewFactory.AppInfoHelper.reportResult. debugEnabled, set once in onCreate, gates nearly all
 * Logger output.
 */
package com.pelvofen.mailapplib.sony

import app.alerts.AlertDatabase
import app.backup.AppConfig
import app.backup.ViewFactory
import app.mail.MailConnection
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.database.Cursor
import android.database.SQLException
import android.os.Build
import android.text.TextUtils
import android.util.Log
import androidx.core.app.NotificationCompat
import control.ControllerBase
import crypto.CipherSeeds
import crypto.HexAesCipher
import extension.BaseExtensionService
import logging.Logger
import org.json.JSONException
import org.json.JSONObject
import org.jsoup.Jsoup
import app.prefs.PreferenceHelper
import provider.NotificationContract
import source.SourceLookup

/**
 * Sony smartwatch extension service: posts mail/SMS notifications to the watch and handles the watch's action commands.
 */
class SampleExtensionService : BaseExtensionService("com.pelvofen.mailapplib") {
    /**
     * True only when the show_accessory preference is on and current_accessory equals 1; it gates
     * Logger output and is copied into the shared settings.
     */
    private var debugEnabled = false

    /**
     * Each controller is built around this service instance.
     */
    override fun createController(): ControllerBase = ExtensionController(this)

    override fun onCreate() {
        // Puts the service in the foreground before the base class runs; this happens on API 26
        // and above only.
        startForegroundNotification()
        super.onCreate()
        Log.d("SampleNotificationExt", "onCreate")

        // check if debug is enabled
        val prefs = PreferenceHelper.getPreferences(applicationContext)
        val useAccessory = prefs.getBoolean("show_accessory", false)
        val accessoryModel = prefs.getInt("current_accessory", -1)
        // Example: show_accessory true with current_accessory 2 leaves debugEnabled false. The
        // field starts false on every new instance, so no reset is needed.
        if (useAccessory && accessoryModel == 1) {
            debugEnabled = true
        }
        // settings lives in the companion object and outlives this instance; enabled is volatile,
        // so threads reading it see this write.
        settings.enabled = debugEnabled
    }

    override fun onDestroy() {
        super.onDestroy()
        // Passing true also removes the foreground notification posted in onCreate.
        stopForeground(true)
        Log.d("SampleNotificationExt", "onDestroy")
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        // Keeps the base class's return value. The add intent is handled only after super has
        // processed the same intent.
        return super.onStartCommand(intent, flags, startId).also {
            handleIntent(intent)
        }
    }

    /**
     * A lost connection triggers no cleanup here; stored events stay in the provider.
     */
    override fun onConnectionLost() {
    }

    override fun onRegisterResult(b: Boolean) {
        super.onRegisterResult(b)
        Log.d("SampleNotificationExt", "onRegisterResult")
    }

    /**
     * A null intent throws IllegalArgumentException. A missing event_id becomes -1, and any action
     * string other than the three below is ignored.
     */
    override fun onReceiveCommand(intent: Intent?) {
        requireNotNull(intent)
        val action = intent.getStringExtra("action")
        val eventId = intent.getIntExtra("event_id", -1)
        when (action) {
            "action_1" -> {
                handleActionAsync(eventId, 1)
            }

            "action_2" -> {
                handleActionAsync(eventId, 2)
            }

            "action_3" -> {
                handleActionAsync(eventId, 3)
            }
        }
    }

    /**
     * Always asks for registration.
     */
    override fun requiresRegistration(): Boolean {
        return true
    }

    /**
     * Does nothing when the extension's source id lookup returns -1. Otherwise it writes one event
     * row (unread, with the current time as publishedTime) and keeps everything needed later by
     * processReplyAction in the friend_key JSON.
     */
    private fun insertEvent(eventType: Int, notificationInfoId: String?, accountId: String?, displayName: String?, message: String?, folder: String?, msgId: String?, replyTo: String?, subject: String?) {
        val now = System.currentTimeMillis()

        val contentUri = SourceLookup.getSourceId(this, "EXTENSION_SPECIFIC_ID_SAMPLE_NOTIFICATION")
        if (contentUri == -1L) {
            if (debugEnabled) {
                Logger.info("SampleNotificationExt", "getSourceId failed: Sony extension device connected?")
            }
            return
        }

        val values = ContentValues().apply {
            put("readStatus", false)
            put("display_name", displayName)
            put("message", message)
            put("personal", 1)
            put("publishedTime", now)
            put("sourceId", contentUri)
        }

        // add custom data here
        val friendKey = JSONObject().apply {
            try {
                put("notificationInfoId", notificationInfoId)
                put("accountId", accountId)
                put("replyTo", replyTo)
                put("subject", subject)
                put("type", eventType)
                put("folder", folder)
                put("msgId", msgId)

                val prefs: SharedPreferences = PreferenceHelper.getPreferences(applicationContext)
                put("cmd1", prefs.getInt("command1", 0))
                put("cmd2", prefs.getInt("command2", 9))
                put("cmd3", prefs.getInt("command3", 2))
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        values.put("friend_key", friendKey.toString())

        // Insert failures of these three types are only logged; the alert just does not appear on
        // the watch and nothing is thrown to the caller.
        try {
            contentResolver.insert(NotificationContract.EventsProvider.contentUri(), values)
        } catch (e: IllegalArgumentException) {
            Log.e("SampleNotificationExt", "Failed to insert event", e)
        } catch (e: SQLException) {
            Log.e("SampleNotificationExt", "Failed to insert event", e)
        } catch (e: SecurityException) {
            Log.e("SampleNotificationExt", "Failed to insert event, is Live Ware Manager installed?", e)
        }
    }


    /**
     * Each command gets its own new thread with no queue, so two quick presses can run handlers at
     * the same time.
     */
    private fun handleActionAsync(eventId: Int, action: Int) {
        Thread { processReplyAction(this, eventId, action) }.start()
    }

    /**
     * Maps button 1..3 to the command id stored for it in the payload. If the key is missing,
     * buttons 1 and 2 fall back to 2 (reply) and button 3 to 0 (open client); any other button
     * gives 0. Example: a payload without cmd2 and button 2 gives 2, so replyToMessage runs.
     */
    private fun resolveCommand(action: Int, jsonObject: JSONObject): Int {
        return when (action) {
            1 -> try {
                jsonObject.getInt("cmd1")
            } catch (e: JSONException) {
                2
            }
            2 -> try {
                jsonObject.getInt("cmd2")
            } catch (e: JSONException) {
                2
            }
            3 -> try {
                jsonObject.getInt("cmd3")
            } catch (e: JSONException) {
                0
            }
            else -> 0
        }
    }

    /**
     * Removes the watch event first, without reporting, so the watch gets exactly one result, the
     * one sent at the end. The archive call runs only for type 0 (also the value used when type is
     * missing or not an int) and only when notificationInfoId is present; every other case reports
     * false.
     */
    private fun archiveMessage(eventId: Int, jsonObject: JSONObject) {
        var result = false
        deleteNotification(eventId, false)

        // type: 0 = email, 1 = sms
        val accountType = if (jsonObject.has("type")) {
            try {
                jsonObject.getInt("type")
            } catch (e: JSONException) {
                e.printStackTrace()
                0
            }
        } else {
            0
        }

        if (jsonObject.has("notificationInfoId")) {
            var notificationInfoKey: String? = null
            try {
                notificationInfoKey = jsonObject.getString("notificationInfoId")
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            if (accountType == 0) {
                if (debugEnabled) {
                    Logger.info(TAG, "Sony: Attempting to archive")
                }

                try {
                    // If getString failed above, the key is still null; the !! throw is caught by
                    // the catch-all, and result stays false.
                    result = ViewFactory.AppInfoHelper.performCommand9(applicationContext, notificationInfoKey!!)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        ViewFactory.AppInfoHelper.reportResult(applicationContext, result)
    }

    /**
     * Deletes the event by _id. Only exactly one deleted row counts as success. notify is false
     * when the caller reports its own result, so the watch never gets two reports.
     */
    private fun deleteNotification(eventId: Int, notify: Boolean) {
        val rows = contentResolver.delete(
                NotificationContract.EventsProvider.contentUri(),
                "_id=?",
                arrayOf(eventId.toString()))

        if (rows == 1) {
            if (debugEnabled) {
                Logger.info(TAG, "Deleted Sony notification: $eventId")
            }
            if (notify) {
                ViewFactory.AppInfoHelper.reportResult(applicationContext, true)
            }
        } else {
            if (debugEnabled) {
                Logger.error(TAG, "Cannot delete Sony notification: $eventId")
            }
            if (notify) {
                ViewFactory.AppInfoHelper.reportResult(applicationContext, false)
            }
        }
    }

    /**
     * Only -1 from deleteAll counts as failure; any other count, including 0, is reported as
     * success.
     */
    private fun deleteAllNotifications() {
        val rows = SourceLookup.deleteAll(applicationContext)
        if (rows != -1) {
            if (debugEnabled) {
                Logger.info(TAG, "Sony watch: Delete all success: mDeleted")
            }
            ViewFactory.AppInfoHelper.reportResult(applicationContext, true)
        } else {
            if (debugEnabled) {
                Logger.error(TAG, "Sony watch: Delete all failed")
            }
            ViewFactory.AppInfoHelper.reportResult(applicationContext, false)
        }
    }

    /**
     * The watch event is removed first. The remote delete runs only for email events that have
     * notificationInfoId. Otherwise the result is false.
     */
    private fun deleteMessage(eventId: Int, jsonObject: JSONObject) {
        var result = false
        deleteNotification(eventId, false)

        // type: 0 = email, 1 = sms
        val accountType = if (jsonObject.has("type")) {
            try {
                jsonObject.getInt("type")
            } catch (e: JSONException) {
                e.printStackTrace()
                0
            }
        } else {
            0
        }

        // Only type 0 tries the remote delete. Types 1 and others only log, then report false
        // below.
        when (accountType) {
            0 -> {
                if (debugEnabled) {
                    Logger.info(TAG, "Sony: Attempting to delete the message")
                }
                try {
                    if (jsonObject.has("notificationInfoId")) {
                        val notificationInfoId = jsonObject.getString("notificationInfoId")
                        result = ViewFactory.AppInfoHelper.performCommand6(applicationContext, notificationInfoId)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            1 -> {
                if (debugEnabled) {
                    Logger.info(TAG, "Sony: Delete message not supported for SMS")
                }
            }
            else -> {
                if (debugEnabled) {
                    Logger.info(TAG, "Sony: Delete message not supported")
                }
            }
        }
        ViewFactory.AppInfoHelper.reportResult(applicationContext, result)
    }

    /**
     * The watch event is removed first. The message is marked read only when notificationInfoId is
     * present.
     */
    private fun markMessageRead(eventId: Int, jsonObject: JSONObject) {
        var result = false
        deleteNotification(eventId, false)

        // type: 0 = email, 1 = sms
        val accountType = if (jsonObject.has("type")) {
            try {
                jsonObject.getInt("type")
            } catch (e: JSONException) {
                e.printStackTrace()
                0
            }
        } else {
            0
        }

        // SMS and other types skip the remote call and report false.
        if (accountType == 0) {
            if (debugEnabled) {
                Logger.info(TAG, "Sony: Attempting to mark message as read")
            }
            try {
                if (jsonObject.has("notificationInfoId")) {
                    val notificationInfoId = jsonObject.getString("notificationInfoId")
                    result = ViewFactory.AppInfoHelper.performCommand3(applicationContext, notificationInfoId)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        ViewFactory.AppInfoHelper.reportResult(applicationContext, result)
    }

    /**
     * Unlike the other message handlers, this one takes no event id and leaves the watch event in
     * place. Only type 0 with a notificationInfoId runs performCommand5.
     */
    private fun flagMessageHighPriority(jsonObject: JSONObject) {
        var result = false

        // type: 0 = email, 1 = sms
        val accountType = if (jsonObject.has("type")) {
            try {
                jsonObject.getInt("type")
            } catch (e: JSONException) {
                e.printStackTrace()
                0
            }
        } else {
            0
        }

        if (accountType == 0) {
            if (debugEnabled) {
                Logger.info(TAG, "Sony: Attempting to mark message as read")
            }
            try {
                if (jsonObject.has("notificationInfoId")) {
                    val notificationInfoId = jsonObject.getString("notificationInfoId")
                    result = ViewFactory.AppInfoHelper.performCommand5(applicationContext, notificationInfoId)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        ViewFactory.AppInfoHelper.reportResult(applicationContext, result)
    }

    /**
     * An email event opens the mail client for its notificationInfoId, "-1" when absent; a
     * non-email event opens the SMS app. The watch is always told the command succeeded.
     */
    private fun launchEmailClient(eventId: Int, action: Int, jsonObject: JSONObject) {
        // This log line is written whether or not debugEnabled is set.
        Log.i(TAG, "$eventId:$action$jsonObject")

        // type: 0 = email, 1 = sms
        var accountType = 0
        // A missing or non-integer type leaves accountType at 0, so the event is treated as email.
        if (jsonObject.has("type")) {
            try {
                accountType = jsonObject.getInt("type")
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        if (accountType == 0) {
            var notificationInfoId = "-1"
            try {
                notificationInfoId = jsonObject.getString("notificationInfoId")
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            try {
                ViewFactory.AppInfoHelper.performCommand0(applicationContext, notificationInfoId)
            } catch (e: Exception) {
                if (debugEnabled) {
                    Logger.info(TAG, "cannot launch email client: $notificationInfoId")
                }
            }
        } else {
            // The SMS app package comes from the sms_package_name preference, default "".
            // launchApp throws for that, and the catch below only logs.
            val prefs: SharedPreferences = PreferenceHelper.getPreferences(applicationContext)
            val smsPackageName = prefs.getString("sms_package_name", "")
            try {
                launchApp(smsPackageName)
            } catch (e: Exception) {
                if (debugEnabled) {
                    Logger.info(TAG, "cannot launch email client: $smsPackageName")
                }
            }
        }
        ViewFactory.AppInfoHelper.reportResult(applicationContext, true)
    }

    /**
     * Type 0 (also the value used when type is missing) replies by email. Every other type, not
     * just 1, replies by SMS. The watch gets whatever the chosen helper returns.
     */
    private fun replyToMessage(eventId: Int, action: Int, jsonObject: JSONObject) {
        // type: 0 = email, 1 = sms
        val accountType = if (jsonObject.has("type")) {
            try {
                jsonObject.getInt("type")
            } catch (e: JSONException) {
                e.printStackTrace()
                0
            }
        } else {
            0
        }

        val success = if (accountType == 0) {
            sendReplyEmail(eventId, action, jsonObject)
        } else {
            replyBySms(action, jsonObject)
        }
        ViewFactory.AppInfoHelper.reportResult(applicationContext, success)
    }

    private fun handleIntent(intent: Intent?) {
        // Only the add action is handled. Any other action, or a null intent or action, returns
        // without effect.
        if (intent == null) return
        val action = intent.action ?: return
        if ("com.pelvofen.mailapplib.sony.action.add" == action) {
            // An add intent without extras throws here. Missing folder, msgId and
            // notificationInfoId keys become "", while title and message may be null.
            val bundle = intent.extras!!
            val title = bundle.getString("title")
            val message = bundle.getString("message")
            val folder = if (bundle.containsKey("folder")) bundle.getString("folder") else ""
            val msgId = if (bundle.containsKey("msgId")) bundle.getString("msgId") else ""
            val notificationInfo = if (bundle.containsKey("notificationInfoId")) bundle.getString("notificationInfoId") else ""

            // getInt gives 0 when type is absent, so such events are treated as email.
            eventType = bundle.getInt("type")

            var accountId: String? = ""
            var replyTo: String? = ""
            var subject: String? = ""
            // accountId and subject are read only when replyTo is present; otherwise all three
            // stay "".
            if (bundle.containsKey("replyTo")) {
                hasReplyTo = true
                accountId = bundle.getString("accountId")
                replyTo = bundle.getString("replyTo")
                subject = bundle.getString("subject")
            } else {
                hasReplyTo = false
            }

            register(false)
            Log.d("SampleNotificationExt", "onStart action: INTENT_ACTION_ADD")
            // The event is inserted between register(false) and release().
            insertEvent(eventType, notificationInfo, accountId, title, message, folder, msgId, replyTo, subject)
            release()
        }
    }

    // returns false only when an exception was caught
    private fun sendReplyEmail(eventId: Int, action: Int, jsonObject: JSONObject): Boolean {
        var success = true
        if (debugEnabled) {
            Logger.debug("SampleNotificationExt", "Sony reply: $eventId")
        }

        val prefs = PreferenceHelper.getPreferences(applicationContext)
        var cursor: Cursor? = null
        try {
            // getString throws JSONException for a missing key, so an event without reply data
            // ends with success false. Example: subject "Hello" becomes "Re: Hello".
            val accountId = jsonObject.getString("accountId")
            val subject = "Re: " + jsonObject.getString("subject")
            val replyTo = jsonObject.getString("replyTo")

            cursor = contentResolver.query(AlertDatabase.getAccountTableUri(), null, "_id=?", arrayOf(accountId), null)
            // With a null cursor, serverType is 1 and neither send branch below runs, so nothing
            // is sent and success stays true. moveToFirst's result is not checked: with no
            // matching row, getInt throws, and the catch-all turns that into false.
            val serverType = if (cursor != null) {
                cursor.moveToFirst()
                cursor.getInt(cursor.getColumnIndex("serverType"))
            } else {
                1
            }

            // Button 3, and any value other than 1 or 2, uses the third stored reply text.
            var replyBody = when (action) {
                1 -> prefs.getString("accessory_action1_data", "")
                2 -> prefs.getString("accessory_action2_data", "")
                else -> prefs.getString("accessory_action3_data", "")
            }
            // server type 3: EWS account
            if (serverType == 3) {
                // A server type of 3 can only come from the cursor, so cursor is non-null here.
                // The user name is always decrypted, and the password only when it is non-empty.
                val hostName = cursor!!.getString(cursor.getColumnIndex("host"))
                val userName = cursor.getString(cursor.getColumnIndex("userName"))
                val userNameE = HexAesCipher.decrypt(applicationContext, CipherSeeds.ACCOUNT, userName)
                var password = cursor.getString(cursor.getColumnIndex("password"))
                if (!TextUtils.isEmpty(password)) {
                    password = HexAesCipher.decrypt(applicationContext, CipherSeeds.ACCOUNT, password)
                }
                val domain = cursor.getString(cursor.getColumnIndex("domain"))
                val serviceUrl = cursor.getString(cursor.getColumnIndex("serviceUrl"))
                val ewsConnection = MailConnection(hostName, userNameE, password, domain, serviceUrl)
                ewsConnection.connect(applicationContext, 3, false, MailConnection.ConnectionOptions(), password)

                // A missing EWS driver throws. The catch-all below turns that into success = false.
                val driver = ewsConnection.sender!!
                // Jsoup strips any HTML from the stored reply text and keeps only the visible
                // text. Only this EWS path does that; the SMTP path sends the text as stored.
                replyBody = Jsoup.parse(replyBody).text()
                // The history entry is written only when the send returns true. A false send only
                // logs, and success stays true.
                if (driver.sendEmail(replyTo, subject, replyBody)) {
                    val profileId = prefs.getInt("active_profile_id", 1)
                    val profileKey = AlertDatabase.DefaultProfiles.profileName(applicationContext, profileId.toString())
                    ViewFactory.addHistoryEntry(applicationContext, profileKey, null, replyTo, subject, 128, 0, -1)
                } else {
                    if (debugEnabled) {
                        Logger.warn("SampleNotificationExt", "EWS: sending failed")
                    }
                }
            } else if (cursor != null) {
                val type = cursor.getInt(cursor.getColumnIndex("type"))
                val smtpHost = cursor.getString(cursor.getColumnIndex("smtp_host"))
                val smtpPort = cursor.getString(cursor.getColumnIndex("smtp_port"))
                val userName = cursor.getString(cursor.getColumnIndex("userName"))
                val userNameE = HexAesCipher.decrypt(applicationContext, CipherSeeds.ACCOUNT, userName)
                var password = cursor.getString(cursor.getColumnIndex("password"))
                if (!TextUtils.isEmpty(password)) {
                    password = HexAesCipher.decrypt(applicationContext, CipherSeeds.ACCOUNT, password)
                }
                val emailAddress = cursor.getString(cursor.getColumnIndex("emailAddress"))
                val emailAddressE = HexAesCipher.decrypt(applicationContext, CipherSeeds.ACCOUNT, emailAddress)
                val tls = cursor.getInt(cursor.getColumnIndex("use_tls"))
                // Only a stored 1 enables TLS; any other value disables it. use_password follows
                // the same rule.
                val useTls = tls == 1
                val usePassword = cursor.getInt(cursor.getColumnIndex("use_password")) == 1

                // No result from the SMTP send is checked; the history entry is added right after
                // the call.
                ViewFactory.sendSmtpMessage(applicationContext, type, smtpHost, smtpPort, useTls, userNameE, password, emailAddressE, replyTo, subject, replyBody, usePassword)
                val profileId = prefs.getInt("active_profile_id", 1)
                val profileKey = AlertDatabase.DefaultProfiles.profileName(applicationContext, profileId.toString())
                ViewFactory.addHistoryEntry(applicationContext, profileKey, null, replyTo, subject, 128, 0, -1)
            }
        } catch (e: SQLException) {
            success = false
            if (debugEnabled) {
                Logger.warn("SampleNotificationExt", "Caught specific exception: ${e.message}")
            }
        } catch (e: SecurityException) {
            success = false
            if (debugEnabled) {
                Logger.warn("SampleNotificationExt", "Caught specific exception: ${e.message}")
            }
        } catch (e: IllegalArgumentException) {
            success = false
            if (debugEnabled) {
                Logger.warn("SampleNotificationExt", "Caught specific exception: ${e.message}")
            }
        } catch (e: JSONException) {
            success = false
            if (debugEnabled) {
                Logger.warn("SampleNotificationExt", "Caught specific exception: ${e.message}")
            }
        } catch (e: Exception) {
            success = false
            if (debugEnabled) {
                Logger.warn("SampleNotificationExt", e.message)
            }
        } finally {
            // The account cursor is closed on every path, including the early throws.
            cursor?.close()
        }
        return success
    }

    /**
     * Returns true only when a non-empty reply text was found and sendSms returned normally. A
     * button outside 1..3 selects "", and a missing replyTo throws; both return false.
     */
    private fun replyBySms(action: Int, jsonObject: JSONObject): Boolean {
        val prefs = PreferenceHelper.getPreferences(applicationContext)
        try {
            val phoneNo = jsonObject.getString("replyTo")
            val message = when (action) {
                1 -> prefs.getString("accessory_action1_data", "")
                2 -> prefs.getString("accessory_action2_data", "")
                3 -> prefs.getString("accessory_action3_data", "")
                else -> ""
            }
            if (!TextUtils.isEmpty(message)) {
                // HTML is stripped to plain text before the SMS goes out; the use_unicode_encoding
                // preference is passed through unchanged.
                val messageText = Jsoup.parse(message).text()
                ViewFactory.sendSms(applicationContext, phoneNo, messageText, prefs.getBoolean("use_unicode_encoding", false))
                return true
            }
        } catch (e: Exception) {
            e.printStackTrace()
            if (debugEnabled) {
                Logger.warn(TAG, "Sony watch cannot reply to sms")
            }
        }
        return false
    }

    /** Opens the start screen of [packageName]; throws when it has none (not installed, "" or null). */
    private fun launchApp(packageName: String?) {
        val intent = packageManager.getLaunchIntentForPackage(packageName!!)!!
        // NEW_TASK is required because the activity is started from a Service context rather than
        // an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    /**
     * On API 26 and above this creates the channel and enters the foreground with notification id
     * 1. Below 26 the service is never put in the foreground.
     */
    private fun startForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                AppConfig.foregroundChannelId,
                AppConfig.serviceName,
                NotificationManager.IMPORTANCE_HIGH)
            channel.setShowBadge(false)
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)

            val builder = NotificationCompat.Builder(this, AppConfig.foregroundChannelId)
                .setContentTitle("Sony Watch Extension")
                .setContentText("Enabling smartwatch commands")
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setLights(0, 0, 0)
            startForeground(1, builder.build())
        }
    }

    /**
     * Whether the source gets the user's configured actions (the Sony watch is the chosen
     * accessory, as the last onCreate found), and the actions' version: 1000 is the fixed yes/no
     * pair; nothing in the tree sets a version, so it stays 0.
     */
    class ActionSettings {
        /**
         * Written on the thread running onCreate and read by other components, so it is volatile.
         */
        @Volatile
        internal var enabled = false

        fun isEnabled(): Boolean = enabled

        fun version(): Int = 0
    }

    companion object {
        /**
         * The tag is the class's fully qualified name, while several log calls use the literal
         * SampleNotificationExt instead.
         */
        private val TAG = SampleExtensionService::class.java.name

        // values of the last notification added through the add intent
        var eventType = 0
            /**
             * Private setters: only this class writes these values, and other code can only read
             * them.
             */
            private set
        var hasReplyTo = false
            private set

        /** The watch actions' setup that ExtensionRegistration reads. */
        val settings = ActionSettings()

        /**
         * Runs on the worker thread from handleActionAsync. The table URIs and helper state are
         * refreshed before the event is queried, so every handler starts with them set.
         */
        private fun processReplyAction(mService: SampleExtensionService, eventId: Int, action: Int) {
            AlertDatabase.initTableUris()
            ViewFactory.AppInfoHelper.refreshState(mService.applicationContext)
            var cursor: Cursor? = null
            try {
                // The selection is built from the integer event id. When no row matches, no
                // handler runs and no result is reported to the watch.
                cursor = mService.contentResolver.query(NotificationContract.EventsProvider.contentUri(), null, "_id = $eventId", null, null)
                if (cursor != null && cursor.moveToFirst()) {
                    val friendKey = cursor.getString(cursor.getColumnIndex("friend_key"))
                    val jsonObject = JSONObject(friendKey)
                    // Command ids: 0 open client, 1 remove event, 2 reply, 3 mark read, 4 remove
                    // all, 5 flag, 6 delete, 9 archive. Any other id matches no branch and reports
                    // nothing.
                    val cmd = mService.resolveCommand(action, jsonObject)
                    // command ids as stored in cmd1..cmd3
                    when (cmd) {
                        0 ->
                            mService.launchEmailClient(eventId, action, jsonObject)

                        2 ->
                            mService.replyToMessage(eventId, action, jsonObject)

                        3 ->
                            mService.markMessageRead(eventId, jsonObject)

                        6 ->
                            mService.deleteMessage(eventId, jsonObject)

                        1 ->
                            mService.deleteNotification(eventId, true)

                        4 ->
                            mService.deleteAllNotifications()

                        5 ->
                            mService.flagMessageHighPriority(jsonObject)

                        9 ->
                            mService.archiveMessage(eventId, jsonObject)
                    }
                } else if (mService.debugEnabled) {
                    Logger.warn("SampleNotificationExt", "reply info missing")
                }
            } catch (e: JSONException) {
                // Only a JSONException, such as friend_key not being valid JSON, is caught here;
                // the cursor is closed either way.
                e.printStackTrace()
            } finally {
                cursor?.close()
            }
        }
    }
}
