package app.backup

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.preference.PreferenceManager
import android.provider.ContactsContract
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.content.pm.PackageInfoCompat
import logging.Logger
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.Wearable
import device.identity.DeviceIdentity
import java.util.concurrent.TimeUnit

/**
 * App-wide helpers: the accessory found at first-run setup, the sounds folder, settings
 * snapshots for the log, the device id, and the obsolete-database state.
 */
object AppInfoHelper {
    private val TAG = AppInfoHelper::class.java.name

    /**
     * current_accessory of Android Wear. The accessory codes run 0 Toq, 1 Sony SmartWatch,
     * 3 Pebble + App, ... 7 Android Wear; 7 is also what setup stores when nothing is found.
     */
    private const val ACCESSORY_ANDROID_WEAR = 7

    private const val WEAR_QUERY_TIMEOUT_SECONDS = 5L

    /**
     * The current_accessory code of a connected accessory, or -1 if none. Only Android Wear can
     * be found: a watch connected through Play services gives 7. Play services missing or not
     * answering within five seconds counts as none. Blocks, so it runs off the main thread
     * (SetupTask).
     */
    fun detectAccessory(context: Context): Int {
        return try {
            val nodes = Tasks.await(
                Wearable.getNodeClient(context).connectedNodes,
                WEAR_QUERY_TIMEOUT_SECONDS, TimeUnit.SECONDS
            )
            if (nodes.isNotEmpty()) ACCESSORY_ANDROID_WEAR else -1
        } catch (e: Exception) {
            Log.i(TAG, "No wearable found: " + e.message)
            -1
        }
    }

    /**
     * Logs the version that started and the Android release it runs on.
     */
    fun onAppCreated(context: Context) {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        Logger.logInfo(
            TAG,
            "Started " + context.packageName + " " + info.versionName +
                " (" + PackageInfoCompat.getLongVersionCode(info) + ") on Android " +
                Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"
        )
    }

    /**
     * The device's unique id from DeviceIdentity, which always ends with one (stored, Android ID,
     * IMEI or a generated UUID).
     */
    fun getDeviceId(context: Context): String = DeviceIdentity.getUniqueId(context)!!

    /**
     * Whether the database was left by an install older than the first-run setup that records
     * "sherlock_version" (the version first installed): such an install has prefs without that key.
     * Asked by AlertProvider when the database needs an upgrade. Without a context, false.
     */
    fun hasObsoleteDatabase(context: Context?): Boolean {
        if (context == null) {
            return false
        }
        return !PreferenceManager.getDefaultSharedPreferences(context).contains("sherlock_version")
    }

    /**
     * Whether AlertProvider has already rebuilt the obsolete database ("obsolete_db_repaired").
     * Without a context, false.
     */
    fun isDatabaseRepaired(context: Context?): Boolean {
        if (context == null) {
            return false
        }
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("obsolete_db_repaired", false)
    }

    /**
     * The photo of the contact that replyTo belongs to: an email address, or for SMS a phone
     * number. Null when replyTo is empty, matches no contact with a photo, or READ_CONTACTS is not
     * granted.
     */
    fun getContactPhotoUri(context: Context, replyTo: String?): Uri? {
        if (replyTo.isNullOrEmpty() || ContextCompat.checkSelfPermission(
                context, Manifest.permission.READ_CONTACTS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return null
        }
        val cursor = if (replyTo.contains('@')) {
            context.contentResolver.query(
                ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                arrayOf(ContactsContract.Contacts.PHOTO_URI),
                ContactsContract.CommonDataKinds.Email.ADDRESS + " = ? COLLATE NOCASE",
                arrayOf(replyTo), null
            )
        } else {
            context.contentResolver.query(
                Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(replyTo)),
                arrayOf(ContactsContract.Contacts.PHOTO_URI), null, null, null
            )
        }
        cursor?.use { c ->
            while (c.moveToNext()) {
                val photo = c.getString(0)
                if (photo != null) {
                    return Uri.parse(photo)
                }
            }
        }
        return null
    }

    object Storage {
        /**
         * Creates the folder for the user's own sounds, Notifications under the app's external
         * files. With no external storage mounted there is none, and only a warning is logged.
         */
        fun initialize(context: Context) {
            val dir = context.getExternalFilesDir(Environment.DIRECTORY_NOTIFICATIONS)
            if (dir == null) {
                Log.w(TAG, "No external storage: no sounds folder")
            } else {
                Log.i(TAG, "Sounds folder: " + dir.path)
            }
        }
    }

    /**
     * Settings snapshots, written to the app's log only. There is no analytics service: nothing
     * is sent anywhere.
     */
    object Analytics {
        /**
         * Logs the main settings; onSetup marks the snapshot taken at the end of first-run setup.
         */
        fun logSnapshot(context: Context, onSetup: Boolean) {
            val s = readSnapshot(context)
            val text = "Settings snapshot (" + (if (onSetup) "setup" else "startup") + "):" +
                " active_profile_id=" + SettingsSnapshot.activeProfileId +
                " show_accessory=" + s.showAccessory +
                " current_accessory=" + s.currentAccessory +
                " commands=" + s.command1 + "," + s.commandThree +
                " status_commands=" + s.statusCommand1 + "," + s.statusCommand2 +
                " popup_commands=" + s.popupCommand1 + "," + s.popupCommand2 + "," + s.popupCommand3 +
                " popup_overflow_commands=" + s.overflowCommands +
                " accessory_action1=" + s.accessoryName1 + "/" + s.accessoryData1 +
                " number_of_notifications=" + s.notificationCount +
                " notification_priority=" + s.notificationPriority +
                " do_not_disturb=" + s.dndEnabled + " " + s.dndStartHour + "-" + s.dndEndHour +
                " install_date=" + s.installDate
            Logger.logInfo(TAG, text)
        }

        fun logStartupSnapshot(context: Context) {
            logSnapshot(context, false)
        }

        private fun readSnapshot(context: Context): SettingsSnapshot {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            SettingsSnapshot.activeProfileId = prefs.getInt("active_profile_id", 0)
            val s = SettingsSnapshot()
            s.showAccessory = prefs.getBoolean("show_accessory", false)
            s.currentAccessory = prefs.getInt("current_accessory", -1)
            s.command1 = prefs.getInt("command1", 0)
            s.commandThree = prefs.getInt("command3", 0)
            s.statusCommand1 = prefs.getInt("status_command1", 0)
            s.statusCommand2 = prefs.getInt("status_command2", 0)
            s.popupCommand1 = prefs.getInt("popup_command1", 0)
            s.popupCommand2 = prefs.getInt("popup_command2", 0)
            s.popupCommand3 = prefs.getInt("popup_command3", 0)
            s.overflowCommands = prefs.getString("popup_overflow_commands", null)
            s.accessoryName1 = prefs.getString("accessory_action1_name", null)
            s.accessoryData1 = prefs.getString("accessory_action1_data", null)
            s.notificationCount = prefs.getInt("number_of_notifications", 0)
            s.notificationPriority = prefs.getInt("notification_priority", 0)
            s.dndEnabled = prefs.getBoolean("enable_do_not_disturb", false)
            s.dndStartHour = prefs.getInt("do_not_disturb_start_hour", 0)
            s.dndEndHour = prefs.getInt("do_not_disturb_end_hour", 0)
            s.installDate = prefs.getLong("install_date", 0)
            return s
        }
    }

    // ---- mail and SMS apps (ClientActivity) ----

    /**
     * The installed e-mail apps by label, after a "None" entry that stands for Android's own
     * e-mail app chooser.
     */
    fun getEmailClients(context: Context): List<android.content.pm.ResolveInfo> {
        val pm = context.packageManager
        val apps = pm.queryIntentActivities(android.content.Intent(android.content.Intent.ACTION_MAIN).addCategory(android.content.Intent.CATEGORY_APP_EMAIL), 0) +
            pm.queryIntentActivities(android.content.Intent(android.content.Intent.ACTION_SENDTO, Uri.parse("mailto:")), 0)
        val none = android.content.pm.ResolveInfo().apply { activityInfo = android.content.pm.ActivityInfo().apply { packageName = "None"; name = "None" } }
        return listOf(none) + byLabel(context, apps)
    }

    /** The installed SMS apps by label. */
    fun getSmsClients(context: Context): List<android.content.pm.ResolveInfo> =
        byLabel(context, context.packageManager.queryIntentActivities(android.content.Intent(android.content.Intent.ACTION_SENDTO, Uri.parse("smsto:")), 0))

    /** One entry per package, sorted by the app's label. */
    private fun byLabel(context: Context, list: List<android.content.pm.ResolveInfo>): List<android.content.pm.ResolveInfo> {
        val pm = context.packageManager
        return list.distinctBy { it.activityInfo.packageName }.sortedBy { it.loadLabel(pm).toString().lowercase() }
    }

    /**
     * Opens the e-mail app [packageName] chosen for account [accountId] (notification row
     * [infoId]), or Android's e-mail app chooser for "generic" or an app that cannot be launched,
     * and closes [activity].
     */
    fun openEmailClient(activity: android.app.Activity, accountId: Int, packageName: String, infoId: Int) {
        Log.i(TAG, "Opening $packageName for account $accountId, notification $infoId")
        openClient(activity, packageName, android.content.Intent.CATEGORY_APP_EMAIL)
    }

    /** Opens the SMS app [packageName], or Android's messaging app chooser for "generic". */
    fun openSmsClient(activity: android.app.Activity, packageName: String) {
        openClient(activity, packageName, android.content.Intent.CATEGORY_APP_MESSAGING)
    }

    private fun openClient(activity: android.app.Activity, packageName: String, category: String) {
        val launch = if (packageName == "generic") null else activity.packageManager.getLaunchIntentForPackage(packageName)
        val intent = launch ?: android.content.Intent.makeMainSelectorActivity(android.content.Intent.ACTION_MAIN, category)
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            activity.startActivity(intent)
        } catch (e: android.content.ActivityNotFoundException) {
            Log.e(TAG, "No app to open: $packageName")
        }
        activity.finish()
    }

    // ---- Rich text, composing and sending mail (EditorActivity, EmailViewerFragment,
    // EmailComposeFragment) ----

    /**
     * A canned reply as stored (HTML) to styled text for the editor, without the trailing line
     * breaks the closing paragraph adds, so a save and reload keep the text the same.
     */
    fun decodeRichText(html: String): CharSequence =
        androidx.core.text.HtmlCompat.fromHtml(html, androidx.core.text.HtmlCompat.FROM_HTML_MODE_LEGACY)
            .trimEnd()

    /** The editor's styled text (bold, italic, underline...) as HTML for storage. */
    fun encodeRichText(text: android.text.Spanned): String =
        androidx.core.text.HtmlCompat.toHtml(text, androidx.core.text.HtmlCompat.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE)

    /** Opens a mail app on a forward to [to]; an empty [to] leaves the recipient to the user. */
    fun composeForward(activity: android.app.Activity, to: String, subject: String, body: String) =
        compose(activity, if (to.isEmpty()) null else arrayOf(to), null, subject, body)

    /** Opens a mail app on a reply to [to] with copies to [cc]. */
    fun composeReply(
        activity: android.app.Activity, to: Array<String>?, cc: Array<String>?, subject: String, body: String
    ) = compose(activity, to, cc, subject, body)

    /** Hands a mail started in the in-app composer over to a mail app. */
    fun openMailApp(
        activity: android.app.Activity, to: Array<String?>?, cc: Array<String?>?, subject: String, body: String
    ) = compose(activity, to, cc, subject, body)

    /** A new mail (plain-text [body]) in the mail app the user picks; mailto: offers only mail apps. */
    private fun compose(
        activity: android.app.Activity, to: Array<out String?>?, cc: Array<out String?>?, subject: String, body: String
    ) {
        val intent = android.content.Intent(android.content.Intent.ACTION_SENDTO, Uri.parse("mailto:"))
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, to)
        intent.putExtra(android.content.Intent.EXTRA_CC, cc)
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(android.content.Intent.EXTRA_TEXT, body)
        activity.startActivity(intent)
    }

    /**
     * Sends a mail written in the in-app composer; [body] is HTML. With [driver] (Exchange) one
     * mail goes to each address of [to] and [cc]. Otherwise it goes through the SMTP server of
     * account [accountId] with To and Cc, marked as the answer (In-Reply-To, References) to the
     * message of notification row [notificationId]. Blocks; false when sending fails.
     */
    fun sendMail(
        context: Context, driver: app.ews.EwsDriver?, accountId: String, to: List<String>, cc: List<String>,
        subject: String, body: String, notificationId: Int
    ): Boolean {
        return try {
            if (driver != null) {
                return (to + cc).all { driver.sendEmail(it, subject, body) }
            }
            val account = app.alerts.AlertDatabase.AccountQueries.loadAccountValues(context, accountId.toInt())
                ?: return false
            val user = decryptAccountValue(context, account.getAsString("userName"))
            val password = decryptAccountValue(context, account.getAsString("password"))
            val address = decryptAccountValue(context, account.getAsString("emailAddress"))
            val host = account.getAsString("smtp_host")!!
            val port = account.getAsString("smtp_port")!!
            // A Gmail account (type 1) without a password signs in with its OAuth2 token.
            val (session, secret) = ViewFactory.smtpSession(
                context, account.getAsInteger("type") ?: 0, host, port, account.getAsInteger("use_tls") == 1,
                user, password, account.getAsInteger("use_password") == 1
            )
            val message = javax.mail.internet.MimeMessage(session)
            message.setFrom(javax.mail.internet.InternetAddress(if (address.isNullOrEmpty()) user else address))
            message.setRecipients(javax.mail.Message.RecipientType.TO, to.joinToString(","))
            message.setRecipients(javax.mail.Message.RecipientType.CC, cc.joinToString(","))
            message.setSubject(subject, "UTF-8")
            message.setText(body, "UTF-8", "html")
            val answered = app.alerts.AlertDatabase.MessageSpamStore.readMessageValues(context, notificationId)
                ?.getAsString("msgId")
            if (!answered.isNullOrEmpty()) {
                message.setHeader("In-Reply-To", answered)
                message.setHeader("References", answered)
            }
            ViewFactory.smtpSend(session, message, host, port, user, secret)
            true
        } catch (e: Exception) {
            Log.e(TAG, "Sending mail failed: " + e.message)
            false
        }
    }

    /** userName, password and emailAddress of account rows are stored encrypted; empty stays empty. */
    internal fun decryptAccountValue(context: Context, value: String?): String? =
        if (value.isNullOrEmpty()) value else crypto.HexAesCipher.decrypt(context, crypto.CipherSeeds.ACCOUNT, value)

    /**
     * Shows [style] (the popup editor's PopupStyle) as the message popup would look, with a sample
     * message: PopupActivity in preview mode.
     */
    fun showPopupPreview(
        activity: android.app.Activity, style: android.os.Parcelable, sender: String, subject: String, message: String
    ) {
        val intent = android.content.Intent()
        intent.setClassName(activity, "com.pelvofen.mailapplib.activity.PopupActivity")
        intent.putExtra("preview", true)
        intent.putExtra("popup_style", style)
        intent.putExtra("sender", sender)
        intent.putExtra("subject", subject)
        intent.putExtra("body", message)
        activity.startActivity(intent)
    }
}
