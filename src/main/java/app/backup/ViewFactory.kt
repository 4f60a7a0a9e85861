package app.backup

import android.Manifest
import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.graphics.Typeface
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Parcelable
import android.os.PowerManager
import android.provider.ContactsContract
import android.telephony.SmsManager
import android.text.Spanned
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.pm.PackageInfoCompat
import androidx.core.text.HtmlCompat
import androidx.preference.PreferenceManager
import app.alerts.AlertDatabase
import app.email.scan.AccountThread
import app.ews.EwsDriver
import app.mail.MailConnection
import app.notification.NotificationSender
import app.notify.NotificationHelper
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.Wearable
import com.pelvofen.mailapplib.mobilewearcommon.Util
import com.pelvofen.mailapplib.service.mail.MailAppServiceStarter
import crypto.CipherSeeds
import crypto.HexAesCipher
import device.identity.DeviceIdentity
import java.io.File
import java.text.Normalizer
import java.util.Calendar
import java.util.Properties
import java.util.concurrent.TimeUnit
import javax.mail.Flags
import javax.mail.Folder
import javax.mail.Message
import javax.mail.Session
import javax.mail.Transport
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeMessage
import javax.mail.search.HeaderTerm
import logging.Logger

/**
 * Shared helpers: the rows of the settings lists, popups and notifications for new messages,
 * replies and message commands, app and contact lookups. The nested objects carry the spellings
 * the screens use for the same row builders.
 */
object ViewFactory {
    private const val TAG = "ViewFactory"

    private const val ACTIVITY_PACKAGE = "com.pelvofen.mailapplib.activity."

    /** Set while a disconnect popup (type 4) is up; cleared by [clearDisconnectAlert]. */
    private var disconnectAlertShown = false

    // ---- row building ----

    private fun dp(context: Context, value: Int): Int =
        (value * context.resources.displayMetrics.density + 0.5f).toInt()

    private fun themeColor(context: Context, attr: Int): Int {
        val a = context.obtainStyledAttributes(intArrayOf(attr))
        try {
            return a.getColor(0, Color.GRAY)
        } finally {
            a.recycle()
        }
    }

    private fun listParams(height: Int = ViewGroup.LayoutParams.WRAP_CONTENT) =
        AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)

    private fun label(context: Context, id: Int, sizeSp: Float, secondary: Boolean): TextView =
        TextView(context).apply {
            this.id = id
            setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
            if (secondary) setTextColor(themeColor(context, android.R.attr.textColorSecondary))
        }

    /** A hint resource of -1 means the row has none. */
    private fun hintOf(context: Context, res: Int): CharSequence? =
        if (res == -1) null else context.getText(res)

    /**
     * A settings row: optional icon, the title, a preview line (hidden when null), a hint line
     * (txt_hint, hidden when null) and an optional trailing view such as the checkbox.
     */
    private fun row(
        context: Context, title: CharSequence?, preview: CharSequence?, hint: CharSequence?,
        trailing: View? = null, icon: Int = 0,
        titleId: Int = ResourceIds.txt, previewId: Int = ResourceIds.txt_preview
    ): LinearLayout {
        val pad = dp(context, 16)
        val row = LinearLayout(context)
        row.orientation = LinearLayout.HORIZONTAL
        row.gravity = Gravity.CENTER_VERTICAL
        row.minimumHeight = dp(context, 56)
        row.setPadding(pad, dp(context, 8), pad, dp(context, 8))
        row.layoutParams = listParams()
        if (icon != 0) {
            val image = ImageView(context)
            image.id = ResourceIds.img_icon
            image.setImageResource(icon)
            val size = dp(context, 40)
            row.addView(image, LinearLayout.LayoutParams(size, size).apply { marginEnd = pad })
        }
        val column = LinearLayout(context)
        column.orientation = LinearLayout.VERTICAL
        column.addView(label(context, titleId, 16f, false).apply { text = title })
        column.addView(label(context, previewId, 14f, true).apply {
            text = preview
            visibility = if (preview == null) View.GONE else View.VISIBLE
        })
        column.addView(label(context, ResourceIds.txt_hint, 12f, true).apply {
            text = hint
            visibility = if (hint == null) View.GONE else View.VISIBLE
        })
        row.addView(column, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        if (trailing != null) row.addView(trailing)
        return row
    }

    /** The row's chk; it takes no touches, so taps reach the list's item click. */
    private fun check(context: Context, switch: Boolean = false): CompoundButton =
        (if (switch) SwitchCompat(context) else CheckBox(context)).apply {
            id = ResourceIds.chk
            isFocusable = false
            isClickable = false
        }

    private fun checkRow(context: Context, title: Int, hint: Int, switch: Boolean = false): View =
        row(context, context.getText(title), null, hintOf(context, hint), check(context, switch))

    private fun valueRow(context: Context, title: Int, value: CharSequence?, hint: Int): View =
        row(context, context.getText(title), value ?: "", hintOf(context, hint))

    private fun header(context: Context, text: CharSequence): TextView =
        label(context, ResourceIds.txt, 14f, false).apply {
            this.text = text
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(themeColor(context, android.R.attr.colorAccent))
            val pad = dp(context, 16)
            setPadding(pad, pad, pad, dp(context, 4))
            layoutParams = listParams()
        }

    private fun footer(context: Context, text: Int): TextView =
        label(context, ResourceIds.txt, 13f, true).apply {
            setText(text)
            val pad = dp(context, 16)
            setPadding(pad, dp(context, 8), pad, dp(context, 8))
            layoutParams = listParams()
        }

    private fun spacer(context: Context): View =
        View(context).apply { layoutParams = listParams(dp(context, 16)) }

    private fun divider(context: Context): View {
        val holder = LinearLayout(context)
        holder.setPadding(0, dp(context, 8), 0, dp(context, 8))
        holder.layoutParams = listParams()
        val line = View(context)
        line.setBackgroundColor(themeColor(context, android.R.attr.textColorSecondary) and 0x33FFFFFF)
        holder.addView(line, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 1)))
        return holder
    }

    // ---- rows under their top-level spellings ----

    fun createPreviewRow(activity: Activity, title: Int, preview: String?, hint: Int): View =
        valueRow(activity, title, preview, hint)

    fun createSeparator(activity: Activity): View = divider(activity)

    fun createHeader(activity: Activity, title: Int): View = header(activity, activity.getText(title))

    fun createCheckRow(activity: Activity, title: Int, hint: Int = -1): View = checkRow(activity, title, hint)

    fun createLinkRow(activity: Activity, title: Int, hint: Int): View =
        row(activity, activity.getText(title), null, hintOf(activity, hint))

    /** Time range in txt_preview, the days under it in txt_preview2. */
    fun createTimeRow(activity: Activity, title: Int, hint: String, time: String, days: String): View {
        val row = row(activity, activity.getText(title), time, hint)
        val column = row.getChildAt(0) as LinearLayout
        column.addView(label(activity, ResourceIds.txt_preview2, 14f, true).apply { text = days }, 2)
        return row
    }

    fun createListHeader(activity: Activity?): View = spacer(activity!!)

    fun createSectionHeader(activity: Activity, title: String): View = header(activity, title)

    fun spacer(activity: Activity): View = spacer(activity as Context)

    fun caption(activity: Activity, text: Int): View = footer(activity, text)

    fun header(activity: Activity, title: Int): View = header(activity, activity.getText(title))

    fun divider(activity: Activity): View = divider(activity as Context)

    fun preferenceRow(activity: Activity, title: Int, summary: String, hint: Int): View =
        valueRow(activity, title, summary, hint)

    /** The "add ..." row at the end of an alert section. */
    fun addRow(activity: Activity, title: Int): View =
        row(activity, activity.getText(title), null, null, icon = DrawableIds.ic_menu_add)

    fun createSpacer(activity: Activity): View = spacer(activity)

    fun createTextRow(activity: Activity, text: Int): View = footer(activity, text)

    fun createTextRow(activity: Activity, title: Int, value: String): View = valueRow(activity, title, value, -1)

    fun createTextRowWithHint(activity: Activity, title: Int, value: String, hint: Int): View =
        valueRow(activity, title, value, hint)

    fun createUsageRow(activity: Activity, title: Int, value: String, hint: Int): View =
        valueRow(activity, title, value, hint)

    fun createValueRow(activity: Activity, title: Int, value: String): View = valueRow(activity, title, value, -1)

    fun createActionRow(activity: Activity, title: Int, hint: Int): View =
        row(activity, activity.getText(title), null, hintOf(activity, hint))

    fun createCheckBoxRow(activity: Activity, title: Int): View = checkRow(activity, title, -1)

    /** The colour swatch is the TextView lyt_preview; callers paint its background. */
    fun createColorRow(activity: Activity, title: Int): View {
        val size = dp(activity, 32)
        val swatch = TextView(activity).apply {
            id = ResourceIds.lyt_preview
            layoutParams = LinearLayout.LayoutParams(size, size)
        }
        return row(activity, activity.getText(title), null, null, swatch)
    }

    fun createFooter(activity: Activity, text: Int): View = footer(activity, text)

    fun createBottomPadding(activity: Activity): View = spacer(activity)

    /** Same jobs under the nesting CannedFragment uses. */
    object ViewFactory {
        fun createSpacerRow(activity: Activity): View = spacer(activity)

        fun createButtonRow(activity: Activity, text: Int): View = footer(activity, text)
    }

    /** Rows of the advanced, accessory, battery and history lists. */
    object ListRows {
        fun blankRow(activity: Activity): View = spacer(activity)

        fun checkRow(activity: Activity, title: Int, hint: Int): View = checkRow(activity as Context, title, hint)

        fun createCheckboxRow(context: Context, title: Int): View = checkRow(context, title, -1)

        fun createHeader(activity: Activity): View = spacer(activity)

        fun createHeader(activity: Activity, title: Int): View = header(activity, activity.getText(title))

        fun createPreviewRow(activity: Activity, title: Int, preview: String, hint: Int): View =
            valueRow(activity, title, preview, hint)

        fun createSpacer(activity: Activity): View = spacer(activity)

        fun createSwitchRow(activity: Activity, title: Int, hint: Int): View = checkRow(activity, title, hint, true)

        fun createTextRow(context: Context, title: Int, value: String?, hint: Int): View =
            valueRow(context, title, value, hint)

        fun header(activity: Activity): View = divider(activity)

        fun spacer(activity: Activity): View = spacer(activity as Context)

        /** A text line; with a value, a row whose txt_hint the caller may show. */
        fun textRow(activity: Activity, text: Int, value: String? = null): View =
            if (value == null) footer(activity, text) else row(activity, activity.getText(text), value, null)

        @Suppress("UNUSED_PARAMETER")
        fun titleRow(activity: Activity, parent: ListView, title: Int): View = header(activity, activity.getText(title))

        @Suppress("UNUSED_PARAMETER")
        fun trialRow(activity: Activity, parent: ListView, text: Int): View = footer(activity, text)

        fun valueRow(activity: Activity, title: Int, value: String, hint: Int): View =
            valueRow(activity as Context, title, value, hint)
    }

    /** Rows of the battery alarm and sound screens. */
    object Rows {
        fun checkboxRow(activity: Activity, title: Int, hint: Int): View = checkRow(activity, title, hint)

        fun deleteRow(activity: Activity, text: Int): View = footer(activity, text)

        fun divider(activity: Activity): View = divider(activity as Context)

        fun folderRow(activity: Activity, name: String): View = header(activity, name)

        /** Icon in img_icon, title in txt1, value in txt2. */
        fun iconRow(activity: Activity, icon: Int, title: Int, value: String?): View =
            row(activity, activity.getText(title), value ?: "", null, icon = icon,
                titleId = ResourceIds.txt1, previewId = ResourceIds.txt2)

        fun loadingRow(activity: Activity, title: Int): View = header(activity, activity.getText(title))

        fun sectionSpacer(activity: Activity): View = spacer(activity)

        fun valueRow(activity: Activity, title: Int, value: String, hint: Int): View =
            valueRow(activity as Context, title, value, hint)
    }

    object Views {
        fun createHeader(activity: Activity): View = spacer(activity)

        fun createFooter(activity: Activity, text: Int): View = footer(activity, text)
    }

    object Headers {
        fun createHeaderView(activity: Activity): View = spacer(activity)
    }

    object HeaderViews {
        fun create(activity: Activity): View = spacer(activity)
    }

    object SpacerViews {
        fun createSpacerView(activity: Activity): View = spacer(activity)
    }

    /** Spelling used by the notification trampoline and the accounts list. */
    object Companion {
        /** Stops the ringing alert: the user has acted on its notification. */
        fun attach(activity: Activity) = AppInfoHelper.refreshState(activity)

        fun runCommand(context: Context, infoId: String): Boolean = AppInfoHelper.performCommand0(context, infoId)

        fun createFooterText(activity: Activity, text: Int): View = footer(activity, text)

        fun createSpacer(activity: Activity): View = spacer(activity)
    }

    /** Background of a checked CheckableRow. */
    fun checkedBackgroundColor(context: Context): Int = themeColor(context, android.R.attr.colorControlHighlight)

    fun getHighlightColor(activity: Activity): Int = checkedBackgroundColor(activity)

    /** Label for a stored volume; -1 is the stream's default volume. */
    fun volumeLabel(activity: Activity, stream: Int, volume: Int): String {
        if (volume == -1) return activity.getString(StringIds.use_default_volume)
        val audio = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        return "$volume / ${audio.getStreamMaxVolume(stream)}"
    }

    // ---- dialogs ----

    /** Shows a message with an OK button and returns the dialog. */
    fun showAlert(activity: Activity, title: String, message: String): AlertDialog {
        val dialog = AlertDialog.Builder(activity).create()
        dialog.setTitle(title)
        dialog.setMessage(message)
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(android.R.string.ok)) { d, _ -> d.dismiss() }
        dialog.show()
        return dialog
    }

    fun showMessage(activity: Activity, title: String, message: String) = showAlert(activity, title, message)

    /** Explains why [permission] is needed, then asks for it on OK. */
    fun showPermissionRationale(activity: Activity, permission: String, rationale: String, requestCode: Int) {
        AlertDialog.Builder(activity)
            .setMessage(rationale)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                ActivityCompat.requestPermissions(activity, arrayOf(permission), requestCode)
            }
            .show()
    }

    fun rateApp(activity: Activity) {
        val pkg = activity.packageName
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$pkg")))
        } catch (e: ActivityNotFoundException) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$pkg")))
        }
    }

    // ---- service, licence and platform ----

    private fun prefs(context: Context): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    /** Sends [action] to MailAppServiceStarter, which passes it on to the services. */
    private fun sendToStarter(context: Context, action: String) {
        val intent = Intent(action)
        intent.component = ComponentName(context, "com.pelvofen.mailapplib.service.mail.MailAppServiceStarter")
        context.sendBroadcast(intent)
    }

    /** "Check now": the mail service checks every account at once, whenever it was last checked. */
    fun checkForUpdates(context: Context) = MailAppServiceStarter.launchMailService(context, Intent(AppConfig.actionForceSync))

    /** Makes sure the mail service runs while the app is in use. */
    fun startNotifications(activity: Activity) = sendToStarter(activity.applicationContext, AppConfig.startServiceAction)

    /** The user is in the app: stops the ringing alert and its repeats. */
    fun stopNotifications(activity: Activity) = sendToStarter(activity.applicationContext, AppConfig.stopPlayAction)

    /** Paid builds check their Play licence at every start. */
    fun shouldCheckLicense(activity: Activity): Boolean = !AppConfig.isLite && AppConfig.licenseEnabled

    /** Restarts the mail service, whose start runs its own licence check again. */
    fun updateLicenseState(context: Context) = sendToStarter(context, AppConfig.startServiceAction)

    /** The tree uses notification channels, so it needs Android 8 or later. */
    object SupportChecks {
        val isSupported: Boolean
            get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    }

    object SdkCheck {
        fun check(): Boolean = SupportChecks.isSupported
    }

    /** The user sounds folder, Android/data/<package>/files/UserSounds. */
    object Storage {
        fun externalSoundsPath(context: Context): String? =
            context.getExternalFilesDir(null)?.let { File(it, "UserSounds").path }

        fun getStoragePath(context: Context): String? = externalSoundsPath(context)

        fun tag(): String = TAG
    }

    /** Creates the user sounds folder. */
    fun initialize(context: Context) {
        Storage.externalSoundsPath(context)?.let { File(it).mkdirs() }
    }

    fun isInstalled(context: Context, packageName: String): Boolean =
        try {
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }

    fun isPackageInstalled(activity: Activity, packageName: String): Boolean = isInstalled(activity, packageName)

    /** Scanning pauses while alerts are snoozed (pref snooze holds the end time). */
    fun isScanPaused(prefs: SharedPreferences): Boolean = prefs.getLong("snooze", 0) > System.currentTimeMillis()

    /** Account wakelock column: -1 automatic (push accounts only), 1 always, 0 never. */
    fun shouldAcquireWakeLock(wakeLockMode: Int, checkInterval: Int): Boolean =
        if (wakeLockMode == -1) checkInterval == -1 else wakeLockMode == 1

    /** True inside the do-not-disturb time range set in the settings. */
    fun isDoNotDisturb(prefs: SharedPreferences): Boolean =
        prefs.getBoolean("enable_do_not_disturb", false) && AppInfoHelper.isWithinSchedule(
            prefs.getInt("do_not_disturb_start_hour", 0), prefs.getInt("do_not_disturb_start_min", 0),
            prefs.getInt("do_not_disturb_end_hour", 0), prefs.getInt("do_not_disturb_end_min", 0),
            prefs.getInt("do_not_disturb_days", 0x7F)
        )

    fun isDoNotDisturbActive(prefs: SharedPreferences): Boolean = isDoNotDisturb(prefs)

    /** Gmail OAuth2 token for IMAP/SMTP from the device account, or null. */
    fun getGmailAccessToken(context: Context, userName: String?): String? =
        try {
            AccountManager.get(context).blockingGetAuthToken(
                Account(userName!!, "com.google"), "oauth2:https://mail.google.com/", true
            )
        } catch (e: Exception) {
            Log.e(TAG, "Gmail token: " + e.message)
            null
        }

    fun wakeScreen(context: Context) {
        if (!prefs(context).getBoolean("wakeup_screen", false)) return
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        @Suppress("DEPRECATION")
        val lock = pm.newWakeLock(
            PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP, "$TAG:wake"
        )
        lock.acquire(5000L)
    }

    /** Plays a vibration pattern such as "0,500,250". */
    fun playVibration(context: Context, pattern: String, repeat: Int) = Util.vibrate(context, pattern, repeat)

    /** Refreshes the home-screen widget, which shows the alert and do-not-disturb state. */
    fun updateNotifications(context: Context) {
        val widget = ComponentName(context, "com.pelvofen.enotifycommonlib.widget.ProfileWidget")
        val ids = AppWidgetManager.getInstance(context).getAppWidgetIds(widget)
        val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
        intent.component = widget
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
        context.sendBroadcast(intent)
    }

    // ---- apps ----

    fun getAppLabel(context: Context?, packageName: String): String? =
        try {
            val pm = context!!.packageManager
            pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString()
        } catch (e: Exception) {
            null
        }

    /** One entry per package, sorted by the app's label. */
    private fun byLabel(context: Context, list: List<ResolveInfo>): List<ResolveInfo> {
        val pm = context.packageManager
        return list.distinctBy { it.activityInfo.packageName }.sortedBy { it.loadLabel(pm).toString().lowercase() }
    }

    /** Installed apps (user apps only unless [includeSystem]), one entry per package. */
    fun getInstalledApps(context: Context, includeSystem: Boolean = false): List<ResolveInfo> {
        val apps = context.packageManager.getInstalledApplications(0).filter {
            includeSystem || it.flags and ApplicationInfo.FLAG_SYSTEM == 0 ||
                it.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP != 0
        }
        return byLabel(context, apps.map { app ->
            ResolveInfo().apply {
                activityInfo = ActivityInfo().apply {
                    packageName = app.packageName
                    name = app.packageName
                    applicationInfo = app
                }
            }
        })
    }

    fun getLaunchableApps(context: Context): List<ResolveInfo> {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        return byLabel(context, context.packageManager.queryIntentActivities(intent, 0))
    }

    // ---- contacts and rich text ----

    /** Photo of the contact with this e-mail address or phone number, or null. */
    fun contactPhotoUri(context: Context, address: String?): Uri? = AppInfoHelper.getContactPhotoUri(context, address)

    fun formatHtml(html: String): Spanned = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)

    /** The canned replies offered as wear reply choices. */
    fun presetChoices(context: Context): Array<CharSequence> {
        val choices = ArrayList<CharSequence>()
        context.contentResolver.query(AlertDatabase.cannedTableUri, arrayOf("message"), null, null, null)?.use {
            while (it.moveToNext()) choices.add(formatHtml(it.getString(0)).toString())
        }
        return choices.toTypedArray()
    }

    /** Notification sound for a stored sound: kind 64 is a device ringtone, 16 a user file. */
    fun resolveSoundUri(context: Context, kind: Int, path: String?): Uri? =
        when (kind) {
            64 -> Uri.parse(path)
            16 -> Uri.fromFile(File(path!!))
            else -> null
        }

    /** True when the Wear OS companion app is on the phone. */
    fun isWearConnected(context: Context?): Boolean = isInstalled(context!!, "com.google.android.wearable.app")

    /** Whether the watch vibrates: the alert's vibrate-on-sound flag, or [vibrateByDefault] when unset (-1). */
    fun isWearPropsEnabled(context: Context, vibrateOnSound: Int, vibrateByDefault: Boolean): Boolean =
        if (vibrateOnSound == -1) vibrateByDefault else vibrateOnSound == 1

    // ---- notifications and popups ----

    /** Alert setting when the alert overrides the notification settings, else the global setting. */
    fun shouldShowPopup(context: Context, overrideNotifications: Boolean, showPopup: Boolean): Boolean =
        if (overrideNotifications) showPopup else prefs(context).getBoolean("show_popup_nofications", true)

    fun canShowAlert(context: Context, overrideNotifications: Boolean, showPopup: Boolean): Boolean =
        shouldShowPopup(context, overrideNotifications, showPopup)

    fun shouldShowSystemNotification(context: Context, overrideNotifications: Boolean, showSystemTray: Boolean): Boolean =
        if (overrideNotifications) showSystemTray else prefs(context).getBoolean("show_system_tray_notifications", true)

    fun shouldNotifyAccessories(context: Context, overrideNotifications: Boolean, showAccessory: Boolean): Boolean =
        if (overrideNotifications) showAccessory else prefs(context).getBoolean("show_accessory", false)

    /** Posts a plain system notification (the disconnect notice uses id 64). */
    fun showNotification(context: Context, id: Int, ticker: String, title: String, text: String) {
        NotificationHelper.createChannel(context)
        val open = context.packageManager.getLaunchIntentForPackage(context.packageName)
        val builder = NotificationCompat.Builder(context, NotificationHelper.getChannelId(context))
            .setSmallIcon(DrawableIds.ic_launcher_small_icon)
            .setTicker(ticker)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
        if (open != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_IMMUTABLE))
        }
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(id, builder.build())
    }

    /**
     * Opens the popup for a message (type 0 mail, 1 SMS, 4 disconnect notice). A disconnect popup
     * shows once until [clearDisconnectAlert].
     */
    fun showPopup(
        context: Context, infoId: Int, sender: String?, replyTo: String?, subject: String?, body: String,
        accountId: Int, clientPackage: String?, type: Int
    ) {
        if (type == 4) {
            if (disconnectAlertShown) return
            disconnectAlertShown = true
        }
        val intent = Intent()
        intent.component = ComponentName(context, ACTIVITY_PACKAGE + "PopupActivity")
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.putExtra("notification_info_id", infoId)
        intent.putExtra("sender", sender)
        intent.putExtra("reply_to", replyTo)
        intent.putExtra("subject", subject)
        intent.putExtra("body", body)
        intent.putExtra("account_id", accountId)
        intent.putExtra("client_package_name", clientPackage)
        intent.putExtra("type", type)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Log.e(TAG, "No popup: " + e.message)
        }
    }

    fun showAlert(
        context: Context, infoId: Int, sender: String?, replyTo: String?, subject: String?, body: String,
        accountId: Int, clientPackage: String?, type: Int
    ) = showPopup(context, infoId, sender, replyTo, subject, body, accountId, clientPackage, type)

    /** The account connects again, so a new disconnect may show its popup. */
    fun clearDisconnectAlert() {
        disconnectAlertShown = false
    }

    private fun activityIntent(context: Context, name: String): Intent {
        val intent = Intent()
        intent.component = ComponentName(context, ACTIVITY_PACKAGE + name)
        if (context !is Activity) intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        return intent
    }

    /** Shows a notified message; [homeAsUp] shows the up arrow in the viewer. */
    fun openEmailViewer(context: Context, infoId: Int, homeAsUp: Boolean) {
        val intent = activityIntent(context, "EmailViewerActivity")
        intent.putExtra("notification_info_id", infoId)
        intent.putExtra("display_home_as_up_enabled", homeAsUp)
        context.startActivity(intent)
    }

    /** Opens the conversation with the sender of a notified SMS in the chosen SMS app. */
    fun openSmsViewer(context: Context, infoId: Int) {
        val values = readNotification(context, infoId.toString()) ?: return
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + values.getAsString("replyTo")))
        val pkg = prefs(context).getString("sms_package_name", "")
        if (!TextUtils.isEmpty(pkg) && pkg != "None" && pkg != "generic") intent.setPackage(pkg)
        if (context !is Activity) intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
    }

    /**
     * Opens the account's mail app ([owner] package); without one, the client chooser, which can
     * remember the pick ([flag] = remember as secondary).
     */
    fun createAccountIntent(context: Context, accountIndex: Int, owner: String?, extra: Int, flag: Boolean): Intent {
        val launch = if (TextUtils.isEmpty(owner) || owner == "None" || owner == "generic") null
        else context.packageManager.getLaunchIntentForPackage(owner!!)
        val intent = launch ?: Intent().apply {
            component = ComponentName(context, ACTIVITY_PACKAGE + "ClientActivity")
            putExtra("account_id", accountIndex)
            putExtra("notification_info_id", extra)
            putExtra("remember_secondary", flag)
            putExtra("type", 0)
        }
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        return intent
    }

    // ---- history ----

    fun addHistoryEntry(
        context: Context, profile: String?, alertName: String?, sender: String?, subject: String?,
        soundType: Int, overrodeSilent: Int, notificationId: Int
    ) {
        val values = ContentValues()
        values.put("type", soundType)
        values.put("profile", profile)
        values.put("alert_name", alertName)
        values.put("date", System.currentTimeMillis())
        values.put("sender", sender)
        values.put("subject", subject)
        values.put("overrode_silent", overrodeSilent)
        values.put("notification_id", notificationId)
        context.contentResolver.insert(AlertDatabase.historyTableUri, values)
    }

    // ---- sending ----

    /** Sends an SMS; without [unicode] accents are dropped so the text stays in the GSM alphabet. */
    fun sendSms(context: Context, to: String, text: String, unicode: Boolean) {
        val body = if (unicode) text
        else Normalizer.normalize(text, Normalizer.Form.NFD).replace(Regex("\\p{Mn}+"), "")
        @Suppress("DEPRECATION")
        val sms = SmsManager.getDefault()
        sms.sendMultipartTextMessage(to, null, sms.divideMessage(body), null, null)
    }

    fun sendEwsMessage(driver: EwsDriver, to: String, subject: String, body: String): Boolean =
        driver.sendEmail(to, subject, body)

    /**
     * Sends a mail through the account's SMTP server. With [usePassword] false a Gmail account
     * (type 1) signs in with its OAuth2 token.
     */
    fun sendSmtpMessage(
        context: Context, type: Int, host: String, port: String, tls: Boolean, user: String, password: String?,
        from: String, to: String, subject: String, body: String, usePassword: Boolean
    ) {
        val (session, secret) = smtpSession(context, type, host, port, tls, user, password, usePassword)
        val message = MimeMessage(session)
        message.setFrom(InternetAddress(from))
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to))
        message.subject = subject
        message.setText(body, "UTF-8")
        smtpSend(session, message, host, port, user, secret)
    }

    /**
     * The SMTP session for the account's server and the secret to sign in with: with [usePassword]
     * false a Gmail account (type 1) signs in with its OAuth2 token.
     */
    internal fun smtpSession(
        context: Context, type: Int, host: String, port: String, tls: Boolean, user: String?, password: String?,
        usePassword: Boolean
    ): Pair<Session, String?> {
        val props = Properties()
        props["mail.transport.protocol"] = "smtp"
        props["mail.smtp.host"] = host
        props["mail.smtp.port"] = port
        props["mail.smtp.auth"] = "true"
        if (tls) {
            if (port == "465") props["mail.smtp.ssl.enable"] = "true" else props["mail.smtp.starttls.enable"] = "true"
        }
        var secret = password
        if (!usePassword && type == 1) {
            props["mail.smtp.auth.mechanisms"] = "XOAUTH2"
            secret = getGmailAccessToken(context, user) ?: password
        }
        return Session.getInstance(props) to secret
    }

    /** Signs in to the SMTP server and sends [message]. */
    internal fun smtpSend(session: Session, message: Message, host: String, port: String, user: String?, secret: String?) {
        val transport = session.getTransport("smtp")
        try {
            transport.connect(host, port.toInt(), user, secret)
            transport.sendMessage(message, message.allRecipients)
        } finally {
            transport.close()
        }
    }

    // ---- stored messages and accounts ----

    private fun readRow(context: Context, uri: Uri, id: String): ContentValues? =
        context.contentResolver.query(uri, null, "_id=?", arrayOf(id), null)?.use { c ->
            if (!c.moveToFirst()) return null
            val values = ContentValues()
            for (i in 0 until c.columnCount) {
                when (c.getType(i)) {
                    android.database.Cursor.FIELD_TYPE_INTEGER -> values.put(c.getColumnName(i), c.getLong(i))
                    android.database.Cursor.FIELD_TYPE_NULL -> values.putNull(c.getColumnName(i))
                    android.database.Cursor.FIELD_TYPE_BLOB -> values.put(c.getColumnName(i), c.getBlob(i))
                    else -> values.put(c.getColumnName(i), c.getString(i))
                }
            }
            values
        }

    private fun readNotification(context: Context, infoId: String) = readRow(context, AlertDatabase.notificationTableUri, infoId)

    /** Connects to the server of account row [account] (IMAP, POP3 or, for its EWS driver, Exchange). */
    private fun connectAccount(context: Context, account: ContentValues): MailConnection {
        val user = AppInfoHelper.decryptAccountValue(context, account.getAsString("userName"))!!
        val password = AppInfoHelper.decryptAccountValue(context, account.getAsString("password"))
        val usePassword = account.getAsInteger("use_password") == 1
        val connection = MailConnection(
            account.getAsString("host"), user, password, account.getAsString("domain") ?: "",
            account.getAsString("serviceUrl")
        )
        val options = MailConnection.ConnectionOptions()
        options.trustAllHosts = account.getAsInteger("accept_all_certs2") == 1
        options.plainAuthDisabled = account.getAsInteger("disable_auth_plain") == 1
        options.ntlmDisabled = account.getAsInteger("disable_auth_ntlm") == 1
        options.oauth2 = !usePassword
        val credential = if (!usePassword && account.getAsInteger("type") == 1) getGmailAccessToken(context, user) ?: password
        else password
        connection.connect(context, account.getAsInteger("serverType"), account.getAsInteger("use_tls") == 1, options, credential)
        return connection
    }

    /** The connected EWS driver of an Exchange account (server type 3); null for other accounts. */
    private fun exchangeDriver(context: Context, account: ContentValues): EwsDriver? =
        if (account.getAsInteger("serverType") == 3) connectAccount(context, account).sender else null

    /**
     * Finds a message by its Message-ID in an IMAP (or, for deletes, POP3) account folder, runs
     * [action] on it and closes the connection, expunging when [expunge].
     */
    private fun onServerMessage(
        context: Context, accountId: String, folderName: String?, msgId: String, expunge: Boolean,
        action: (MailConnection, Folder, Message, ContentValues) -> Unit
    ): Boolean {
        val account = readRow(context, AlertDatabase.getAccountTableUri(), accountId) ?: return false
        val serverType = account.getAsInteger("serverType")
        if (serverType != 1 && !(serverType == 2 && expunge)) {
            Log.i(TAG, "Message commands need an IMAP account: $accountId")
            return false
        }
        var connection: MailConnection? = null
        return try {
            connection = connectAccount(context, account)
            val folder = connection.openFolder(if (TextUtils.isEmpty(folderName)) "INBOX" else folderName)!!
            folder.open(Folder.READ_WRITE)
            val found = folder.search(HeaderTerm("Message-ID", msgId))
            if (found.isEmpty()) {
                Log.i(TAG, "Message not on the server: $msgId")
                false
            } else {
                action(connection, folder, found[0], account)
                if (expunge) AccountThread.messageRemoved(accountId, folder.fullName)
                true
            }
        } catch (e: Exception) {
            Log.e(TAG, "Message command failed: " + e.message)
            false
        } finally {
            connection?.closeConnection(expunge)
        }
    }

    /** Moves a message to [targetColumn]'s folder of the account (copy, then delete). */
    private fun moveMessage(context: Context, accountId: String, folderName: String?, msgId: String, targetColumn: String): Boolean =
        onServerMessage(context, accountId, folderName, msgId, true) { connection, folder, message, account ->
            val target = connection.store!!.getFolder(account.getAsString(targetColumn))
            folder.copyMessages(arrayOf(message), target)
            message.setFlag(Flags.Flag.DELETED, true)
        }

    fun moveToSpamFolder(context: Context, accountId: String, folder: String, tag: String?, msgId: String): Boolean =
        moveMessage(context, accountId, folder, msgId, "spamFolderName")

    /**
     * The commands run on a notified message (ids of the watch and notification buttons) and
     * the other helpers for replies and accessories.
     */
    object AppInfoHelper {
        /** Runs [action] on the server copy of a notified e-mail. */
        private fun onNotifiedMessage(
            context: Context, infoId: String, run: (ContentValues) -> Boolean
        ): Boolean {
            val values = readNotification(context, infoId) ?: return false
            if (values.getAsInteger("type") != 0 || values.getAsString("msgId") == null) return false
            return run(values)
        }

        private fun flagMessage(context: Context, infoId: String, flag: Flags.Flag, expunge: Boolean): Boolean =
            onNotifiedMessage(context, infoId) { values ->
                onServerMessage(
                    context, values.getAsString("accountId"), values.getAsString("folder"),
                    values.getAsString("msgId"), expunge
                ) { _, _, message, _ -> message.setFlag(flag, true) }
            }

        /** 0: opens the message in the account's mail app, or the SMS app. */
        fun performCommand0(context: Context, infoId: String): Boolean {
            val values = readNotification(context, infoId) ?: return false
            if (values.getAsInteger("type") == 1) {
                openSmsViewer(context, infoId.toInt())
                return true
            }
            val accountId = values.getAsInteger("accountId") ?: 1
            val account = readRow(context, AlertDatabase.getAccountTableUri(), accountId.toString())
            context.startActivity(
                createAccountIntent(context, accountId, account?.getAsString("clientPackageName"), infoId.toInt(), false)
            )
            return true
        }

        /** 2: opens the reply screen (SMS reply, or the mail composer). */
        fun performCommand2(context: Context, infoId: String): Boolean {
            val values = readNotification(context, infoId) ?: return false
            val intent = if (values.getAsInteger("type") == 1) {
                activityIntent(context, "ReplyActivity")
            } else {
                activityIntent(context, "EmailComposeActivity").apply {
                    putExtra("cmd", 0)
                    putExtra("accountId", values.getAsInteger("accountId") ?: -1)
                    putExtra("to", arrayOf(values.getAsString("replyTo")))
                }
            }
            intent.putExtra("notification_info_id", infoId.toInt())
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
            return true
        }

        /** 3: marks the message read on the server. */
        fun performCommand3(context: Context, infoId: String): Boolean = flagMessage(context, infoId, Flags.Flag.SEEN, false)

        /** 5: flags the message on the server (IMAP cannot change its X-Priority header). */
        fun performCommand5(context: Context, infoId: String): Boolean = flagMessage(context, infoId, Flags.Flag.FLAGGED, false)

        /** 6: deletes the message on the server. */
        fun performCommand6(context: Context, infoId: String): Boolean = flagMessage(context, infoId, Flags.Flag.DELETED, true)

        /** 9: moves the message to the account's archive folder. */
        fun performCommand9(context: Context, infoId: String): Boolean =
            onNotifiedMessage(context, infoId) { values ->
                moveMessage(
                    context, values.getAsString("accountId"), values.getAsString("folder"),
                    values.getAsString("msgId"), "archiveFolderName"
                )
            }

        fun archive(context: Context, id: String) = performCommand9(context, id)
        fun deleteMessage(context: Context, id: String) = performCommand6(context, id)
        fun markAsRead(context: Context, id: String) = performCommand3(context, id)
        fun markHighPriority(context: Context, id: String) = performCommand5(context, id)
        fun openMessage(context: Context, id: String) = performCommand0(context, id)

        /**
         * Replies to a notified message: by EWS through [driver] when given, by SMS for an SMS,
         * by EWS for an Exchange account, else through the account's SMTP server.
         */
        fun sendReply(context: Context, driver: EwsDriver?, infoId: String, reply: String?): Boolean {
            val values = readNotification(context, infoId) ?: return false
            val to = values.getAsString("replyTo")
            val subject = "Re: " + (values.getAsString("data4")?.let { HexAesCipher.decrypt(context, CipherSeeds.NOTIFICATION, it) } ?: "")
            return try {
                if (driver != null) return driver.sendEmail(to, subject, reply)
                if (values.getAsInteger("type") == 1) {
                    sendSms(context, to, reply ?: "", prefs(context).getBoolean("use_unicode_encoding", false))
                    return true
                }
                val account = readRow(context, AlertDatabase.getAccountTableUri(), values.getAsString("accountId")) ?: return false
                exchangeDriver(context, account)?.let { return it.sendEmail(to, subject, reply) }
                sendSmtpMessage(
                    context, account.getAsInteger("type"), account.getAsString("smtp_host"),
                    account.getAsString("smtp_port"), account.getAsInteger("use_tls") == 1,
                    decryptAccountValue(context, account.getAsString("userName"))!!, decryptAccountValue(context, account.getAsString("password")),
                    decryptAccountValue(context, account.getAsString("emailAddress"))!!, to, subject, reply ?: "",
                    account.getAsInteger("use_password") == 1
                )
                true
            } catch (e: Exception) {
                Log.e(TAG, "Reply failed: " + e.message)
                false
            }
        }

        /** Tells the watch whether a command worked, unless confirmations are turned off. */
        fun reportResult(context: Context, success: Boolean) {
            if (!prefs(context).getBoolean("confirmation_notification", true)) return
            val title = context.applicationInfo.loadLabel(context.packageManager).toString()
            val text = context.getString(if (success) StringIds.success else StringIds.failed)
            NotificationSender.sendPebbleAlert(context, title, text)
            NotificationSender.sendSonyAlert(context, title, text)
        }

        fun showActionResult(context: Context, success: Boolean) = reportResult(context, success)

        /** The user has acted on an alert: stops its sound and repeats. */
        fun refreshState(context: Context) = sendToStarter(context, AppConfig.stopPlayAction)

        fun startAccessoryAction(context: Context) = refreshState(context)
        fun prepareAccessoryAction(context: Context) = refreshState(context)

        /** Removes every notification of the app. */
        fun clearNotifications(context: Context) = NotificationManagerCompat.from(context).cancelAll()

        fun showQuickReplyPopup(
            context: Context, infoId: Int, sender: String?, replyTo: String?, subject: String, body: String,
            accountId: Int, clientPackage: String?, type: Int
        ) = showPopup(context, infoId, sender, replyTo, subject, body, accountId, clientPackage, type)

        fun showDialog(activity: Activity, title: String, message: String) = showAlert(activity, title, message)

        fun startEnvironmentService(context: Context) = sendToStarter(context, AppConfig.startEnvAction)

        fun stopEnvironmentService(context: Context) {
            context.stopService(Intent().setClassName(context, "com.pelvofen.mailapplib.service.mail.MailAppEnvService"))
        }

        /**
         * True when now lies in the range (an overnight range runs past midnight) on one of the
         * days (bits Monday 0x01 .. Sunday 0x40; the range counts for the day it starts).
         */
        fun isWithinSchedule(startHour: Int, startMin: Int, endHour: Int, endMin: Int, days: Int): Boolean {
            val now = Calendar.getInstance()
            val minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
            val start = startHour * 60 + startMin
            val end = endHour * 60 + endMin
            var day = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7 // Monday 0 .. Sunday 6
            val inRange = if (start <= end) minute in start until end else {
                if (minute < end) day = (day + 6) % 7
                minute >= start || minute < end
            }
            return inRange && days and (1 shl day) != 0
        }

        fun getInstalledApps(context: Context): List<ResolveInfo> = getInstalledApps(context, false)

        /** SMS apps, after a "None" entry that stands for "prompt me". */
        fun getAlternativeApps(context: Context): List<ResolveInfo> {
            val none = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "None"; name = "None" } }
            return listOf(none) + getSmsClients(context)
        }

        fun getAppName(context: Context?, packageName: String): String? = getAppLabel(context, packageName)

        /** The alert order changed: the mail service reloads the active profile's alerts. */
        fun notifyAlertsChanged(context: Context) = context.sendBroadcast(Intent(AppConfig.profileChangedAction))

        // ---- start-up: the accessory found at first-run setup, the sounds folder, settings
        // snapshots for the log, the device id, and the obsolete-database state ----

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
                    " commands=" + s.command1 + "," + s.command3 +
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
                s.command3 = prefs.getInt("command3", 0)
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
        fun getEmailClients(context: Context): List<ResolveInfo> {
            val pm = context.packageManager
            val apps = pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_EMAIL), 0) +
                pm.queryIntentActivities(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), 0)
            val none = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "None"; name = "None" } }
            return listOf(none) + byLabel(context, apps)
        }

        /** The installed SMS apps by label. */
        fun getSmsClients(context: Context): List<ResolveInfo> =
            byLabel(context, context.packageManager.queryIntentActivities(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")), 0))

        /**
         * Opens the e-mail app [packageName] chosen for account [accountId] (notification row
         * [infoId]), or Android's e-mail app chooser for "generic" or an app that cannot be launched,
         * and closes [activity].
         */
        fun openEmailClient(activity: Activity, accountId: Int, packageName: String, infoId: Int) {
            Log.i(TAG, "Opening $packageName for account $accountId, notification $infoId")
            openClient(activity, packageName, Intent.CATEGORY_APP_EMAIL)
        }

        /** Opens the SMS app [packageName], or Android's messaging app chooser for "generic". */
        fun openSmsClient(activity: Activity, packageName: String) {
            openClient(activity, packageName, Intent.CATEGORY_APP_MESSAGING)
        }

        private fun openClient(activity: Activity, packageName: String, category: String) {
            val launch = if (packageName == "generic") null else activity.packageManager.getLaunchIntentForPackage(packageName)
            val intent = launch ?: Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, category)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                activity.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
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
            HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)
                .trimEnd()

        /** The editor's styled text (bold, italic, underline...) as HTML for storage. */
        fun encodeRichText(text: Spanned): String =
            HtmlCompat.toHtml(text, HtmlCompat.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE)

        /** Opens a mail app on a forward to [to]; an empty [to] leaves the recipient to the user. */
        fun composeForward(activity: Activity, to: String, subject: String, body: String) =
            compose(activity, if (to.isEmpty()) null else arrayOf(to), null, subject, body)

        /** Opens a mail app on a reply to [to] with copies to [cc]. */
        fun composeReply(
            activity: Activity, to: Array<String>?, cc: Array<String>?, subject: String, body: String
        ) = compose(activity, to, cc, subject, body)

        /** Hands a mail started in the in-app composer over to a mail app. */
        fun openMailApp(
            activity: Activity, to: Array<String?>?, cc: Array<String?>?, subject: String, body: String
        ) = compose(activity, to, cc, subject, body)

        /** A new mail (plain-text [body]) in the mail app the user picks; mailto: offers only mail apps. */
        private fun compose(
            activity: Activity, to: Array<out String?>?, cc: Array<out String?>?, subject: String, body: String
        ) {
            val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
            intent.putExtra(Intent.EXTRA_EMAIL, to)
            intent.putExtra(Intent.EXTRA_CC, cc)
            intent.putExtra(Intent.EXTRA_SUBJECT, subject)
            intent.putExtra(Intent.EXTRA_TEXT, body)
            activity.startActivity(intent)
        }

        /**
         * Sends a mail written in the in-app composer; [body] is HTML. With [driver] (Exchange) one
         * mail goes to each address of [to] and [cc]. Otherwise it goes through the SMTP server of
         * account [accountId] with To and Cc, marked as the answer (In-Reply-To, References) to the
         * message of notification row [notificationId]. Blocks; false when sending fails.
         */
        fun sendMail(
            context: Context, driver: EwsDriver?, accountId: String, to: List<String>, cc: List<String>,
            subject: String, body: String, notificationId: Int
        ): Boolean {
            return try {
                val account = AlertDatabase.AccountQueries.loadAccountValues(context, accountId.toInt())
                    ?: return false
                // The composer hands no driver: an Exchange account's comes from its connection.
                val ews = driver ?: exchangeDriver(context, account)
                if (ews != null) {
                    return (to + cc).all { ews.sendEmail(it, subject, body) }
                }
                val user = decryptAccountValue(context, account.getAsString("userName"))
                val password = decryptAccountValue(context, account.getAsString("password"))
                val address = decryptAccountValue(context, account.getAsString("emailAddress"))
                val host = account.getAsString("smtp_host")!!
                val port = account.getAsString("smtp_port")!!
                // A Gmail account (type 1) without a password signs in with its OAuth2 token.
                val (session, secret) = smtpSession(
                    context, account.getAsInteger("type") ?: 0, host, port, account.getAsInteger("use_tls") == 1,
                    user, password, account.getAsInteger("use_password") == 1
                )
                val message = MimeMessage(session)
                message.setFrom(InternetAddress(if (address.isNullOrEmpty()) user else address))
                message.setRecipients(Message.RecipientType.TO, to.joinToString(","))
                message.setRecipients(Message.RecipientType.CC, cc.joinToString(","))
                message.setSubject(subject, "UTF-8")
                message.setText(body, "UTF-8", "html")
                val answered = AlertDatabase.MessageSpamStore.readMessageValues(context, notificationId)
                    ?.getAsString("msgId")
                if (!answered.isNullOrEmpty()) {
                    message.setHeader("In-Reply-To", answered)
                    message.setHeader("References", answered)
                }
                smtpSend(session, message, host, port, user, secret)
                true
            } catch (e: Exception) {
                Log.e(TAG, "Sending mail failed: " + e.message)
                false
            }
        }

        /** userName, password and emailAddress of account rows are stored encrypted; empty stays empty. */
        internal fun decryptAccountValue(context: Context, value: String?): String? =
            if (value.isNullOrEmpty()) value else HexAesCipher.decrypt(context, CipherSeeds.ACCOUNT, value)

        /**
         * Shows [style] (the popup editor's PopupStyle) as the message popup would look, with a sample
         * message: PopupActivity in preview mode.
         */
        fun showPopupPreview(
            activity: Activity, style: Parcelable, sender: String, subject: String, message: String
        ) {
            val intent = Intent()
            intent.setClassName(activity, "com.pelvofen.mailapplib.activity.PopupActivity")
            intent.putExtra("preview", true)
            intent.putExtra("popup_style", style)
            intent.putExtra("sender", sender)
            intent.putExtra("subject", subject)
            intent.putExtra("body", message)
            activity.startActivity(intent)
        }
    }

    /** Same object as [AppInfoHelper], for callers that read it as a property. */
    val appInfoHelper = AppInfoHelper
}
