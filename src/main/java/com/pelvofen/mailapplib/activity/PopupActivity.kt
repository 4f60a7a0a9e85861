package com.pelvofen.mailapplib.activity

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.speech.RecognizerIntent
import android.text.TextUtils
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.util.TypedValue
import android.view.Menu
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.fragment.app.DialogFragment
import app.account.PopupEditorFragment
import app.alerts.AlertDatabase
import app.backup.AppConfig
import app.backup.ViewFactory.AppInfoHelper
import app.backup.DrawableIds
import app.backup.LayoutIds
import app.backup.ResourceIds
import app.backup.StringIds
import app.backup.ViewFactory
import app.commands.CommandTextMapper
import app.dialog.CannedDialogFragment
import app.prefs.PreferenceHelper
import app.util.ToastHelper
import com.pelvofen.mailapplib.R
import com.pelvofen.mailapplib.mobilewearcommon.Command
import crypto.CipherSeeds
import crypto.HexAesCipher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.jsoup.Jsoup
import kotlin.jvm.internal.Ref

/**
 * The on-screen popup for new messages (started by ViewFactory.showPopup): sender, subject and
 * body of each notified message in the active popup theme (pref active_popup_id, popup table),
 * the three command buttons (popup_command1..3), the overflow commands (popup_overflow_commands)
 * and a quick reply. Messages that arrive while it is up join it and are paged with the arrows.
 * Started with "preview" and a "popup_style" (AppInfoHelper.showPopupPreview) it shows that
 * theme with the given sample message, and any button only closes it.
 */
class PopupActivity : AppCompatActivity() {

    /** One message of the popup; its id is the notification row id (-1 when there is none). */
    class Alert(private val id: Int, val sender: String?, val subject: String?, val body: String?, val type: Int) {
        fun getId(): Int = id
    }

    private val scope = CoroutineScope(Dispatchers.Main)
    private val alerts = ArrayList<Alert>()
    private var index = 0
    private var preview = false
    private var style = PopupEditorFragment.PopupStyle()
    private lateinit var prefs: SharedPreferences

    private lateinit var iconView: ImageView
    private lateinit var senderView: TextView
    private lateinit var subjectView: TextView
    private lateinit var bodyView: TextView
    private lateinit var countView: TextView
    private lateinit var previousView: View
    private lateinit var nextView: View
    private lateinit var replyLayout: View
    private lateinit var replyInput: EditText
    private lateinit var leftButton: Button
    private lateinit var middleButton: Button
    private lateinit var rightButton: Button
    private lateinit var moreView: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        prefs = PreferenceHelper.getPreferences(this)
        preview = intent.getBooleanExtra("preview", false)
        if (preview) {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<PopupEditorFragment.PopupStyle>("popup_style")?.let { style = it }
        } else {
            loadStyle()
            if (prefs.getBoolean("remove_screen_lock", false)) showWhenLocked()
        }
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(LayoutIds.activity_popup)
        bindViews()
        applyStyle()
        if (hasAlert(intent)) addAlert(intent)
        // Brought back by ReplyActivity after this popup had closed: nothing to show.
        if (alerts.isEmpty()) {
            finish()
            return
        }
        showAlert()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // A relaunch without a message (ReplyActivity returning) keeps what is shown.
        if (hasAlert(intent)) {
            addAlert(intent)
            if (alerts.isNotEmpty()) showAlert()
        }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == VOICE_REQUEST && resultCode == RESULT_OK) {
            val results = data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            if (!results.isNullOrEmpty()) replyInput.setText(results[0])
        }
    }

    private fun bindViews() {
        iconView = findViewById(ResourceIds.img_icon)
        senderView = findViewById(ResourceIds.txt_sender)
        subjectView = findViewById(ResourceIds.txt_subject)
        bodyView = findViewById(ResourceIds.body)
        bodyView.movementMethod = ScrollingMovementMethod()
        countView = findViewById(ResourceIds.txt_detail)
        previousView = findViewById(ResourceIds.btn_lhs)
        nextView = findViewById(ResourceIds.btn_rhs)
        replyLayout = findViewById(ResourceIds.lyt_reply)
        replyInput = findViewById(ResourceIds.edt)
        leftButton = findViewById(ResourceIds.btn_left)
        middleButton = findViewById(ResourceIds.btn_middle)
        rightButton = findViewById(ResourceIds.btn_right)
        moreView = findViewById(ResourceIds.lyt_more)

        previousView.setOnClickListener { page(-1) }
        nextView.setOnClickListener { page(1) }
        moreView.setOnClickListener { showOverflow() }
        findViewById<View>(ResourceIds.btn_send).setOnClickListener { onSendClicked() }
        findViewById<View>(ResourceIds.btn_canned).setOnClickListener { showCannedResponses() }
        findViewById<View>(ResourceIds.img_mic).setOnClickListener { startVoiceInput() }
    }

    /** Reads the active theme's row; the seeded themes are the popup table's first rows. */
    private fun loadStyle() {
        val id = prefs.getInt("active_popup_id", AppConfig.DEFAULT_POPUP_ID)
        contentResolver.query(AlertDatabase.popupTableUri, null, "_id=?", arrayOf(id.toString()), null)?.use { c ->
            if (!c.moveToFirst()) return
            // The colour and transparency columns are TEXT holding the ints; getInt converts them.
            style.description = c.getString(c.getColumnIndexOrThrow("desc"))
            style.bgTransparency = c.getInt(c.getColumnIndexOrThrow("bg_transparency"))
            style.roundedCorners = c.getInt(c.getColumnIndexOrThrow("corners")) != 0
            style.dividerColor = c.getInt(c.getColumnIndexOrThrow("separator_color"))
            style.titleTextColor = c.getInt(c.getColumnIndexOrThrow("sender_text_color"))
            style.titleTextSize = c.getInt(c.getColumnIndexOrThrow("sender_text_size"))
            style.subjectTextColor = c.getInt(c.getColumnIndexOrThrow("subject_text_color"))
            style.subjectTextSize = c.getInt(c.getColumnIndexOrThrow("subject_text_size"))
            style.messageTextColor = c.getInt(c.getColumnIndexOrThrow("message_text_color"))
            style.messageTextSize = c.getInt(c.getColumnIndexOrThrow("message_text_size"))
            style.buttonColor = c.getInt(c.getColumnIndexOrThrow("button_color"))
            style.buttonTextColor = c.getInt(c.getColumnIndexOrThrow("button_text_color"))
            style.buttonRowStyle = c.getInt(c.getColumnIndexOrThrow("button_row_style"))
            style.buttonStyle = c.getInt(c.getColumnIndexOrThrow("button_style"))
        }
    }

    /**
     * The theme's background images (bg_file) are not among the app's resources, so the card is
     * plain: light under a dark title colour, dark otherwise, with the theme's opacity
     * (bg_transparency, 255 opaque) and corners.
     */
    private fun applyStyle() {
        val base = if (ColorUtils.calculateLuminance(style.titleTextColor) < 0.5) Color.rgb(250, 250, 250)
        else Color.rgb(33, 33, 33)
        val card = GradientDrawable()
        card.setColor(ColorUtils.setAlphaComponent(base, style.bgTransparency.coerceIn(0, 255)))
        if (style.roundedCorners) card.cornerRadius = dp(10f)
        findViewById<View>(ResourceIds.lyt_outer).background = card
        findViewById<View>(ResourceIds.divider).setBackgroundColor(style.dividerColor)

        text(senderView, style.titleTextColor, style.titleTextSize)
        text(subjectView, style.subjectTextColor, style.subjectTextSize)
        text(bodyView, style.messageTextColor, style.messageTextSize)
        countView.setTextColor(style.subjectTextColor)
        (previousView as TextView).setTextColor(style.titleTextColor)
        (nextView as TextView).setTextColor(style.titleTextColor)
        replyInput.setTextColor(style.messageTextColor)
        moreView.setColorFilter(style.titleTextColor)

        for (button in arrayOf(leftButton, middleButton, rightButton)) {
            button.setTextColor(style.buttonTextColor)
            // Row style 0 (flat) fills the buttons with the button colour; 1 (minimal) leaves only
            // their text.
            if (style.buttonRowStyle == 0) {
                val fill = GradientDrawable()
                fill.setColor(style.buttonColor)
                if (style.roundedCorners) fill.cornerRadius = dp(4f)
                button.background = fill
            } else {
                button.setBackgroundColor(Color.TRANSPARENT)
            }
        }
    }

    private fun text(view: TextView, color: Int, sizeSp: Int) {
        view.setTextColor(color)
        if (sizeSp > 0) view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp.toFloat())
    }

    private fun dp(value: Float): Float = value * resources.displayMetrics.density

    @Suppress("DEPRECATION")
    private fun showWhenLocked() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        }
    }

    private fun hasAlert(intent: Intent): Boolean =
        intent.hasExtra("notification_info_id") || intent.hasExtra("sender")

    /**
     * Adds the message of [intent] and shows it, unless an app on the popup blocker list is in the
     * foreground. A message already in the popup (a repeated alert) moves to the end.
     */
    private fun addAlert(intent: Intent) {
        if (!preview && isBlocked()) {
            Log.i(TAG, "Popup blocked by the foreground app")
            return
        }
        val alert = readAlert(intent)
        if (alert.getId() >= 0) alerts.removeAll { it.getId() == alert.getId() }
        alerts.add(alert)
        index = alerts.size - 1
        if (!preview) lastPopupTime = System.currentTimeMillis()
    }

    /**
     * The message from the extras ViewFactory.showPopup puts; what they lack comes from the
     * notification row, whose text columns are encrypted (data2 sender, data4 subject, body).
     */
    private fun readAlert(intent: Intent): Alert {
        val id = intent.getIntExtra("notification_info_id", -1)
        val row = if (preview || id < 0) null else AlertDatabase.MessageSpamStore.readMessageValues(this, id)

        fun decrypted(column: String): String? {
            val value = row?.getAsString(column)
            if (TextUtils.isEmpty(value)) return value
            return try {
                HexAesCipher.decrypt(this, CipherSeeds.NOTIFICATION, value!!)
            } catch (e: Exception) {
                e.printStackTrace()
                value
            }
        }

        fun extra(key: String, fallback: () -> String?): String? {
            val value = intent.getStringExtra(key)
            return if (TextUtils.isEmpty(value)) fallback() else value
        }

        val sender = extra("sender") { decrypted("data2") ?: row?.getAsString("senderName") }
        val subject = extra("subject") { decrypted("data4") }
        val body = extra("body") { decrypted("body") }
        val type = intent.getIntExtra("type", row?.getAsInteger("type") ?: 0)
        return Alert(id, sender, subject, body, type)
    }

    /**
     * The foreground app is the last one moved to the foreground in the past hour, by the usage
     * stats the popup blocker screen asks access to; without access none is found.
     */
    @Suppress("DEPRECATION")
    private fun isBlocked(): Boolean {
        val blocked = prefs.getStringSet("popup_blocker_list", null)
        if (blocked.isNullOrEmpty()) return false
        val usage = getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager? ?: return false
        val now = System.currentTimeMillis()
        val events = usage.queryEvents(now - 3600000L, now) ?: return false
        val event = UsageEvents.Event()
        var foreground: String? = null
        while (events.hasNextEvent()) {
            events.getNextEvent(event)
            if (event.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND) foreground = event.packageName
        }
        return foreground != null && blocked.contains(foreground)
    }

    private fun showAlert() {
        val alert = alerts[index]
        senderView.text = alert.sender
        subjectView.text = alert.subject
        subjectView.visibility = if (TextUtils.isEmpty(alert.subject)) View.GONE else View.VISIBLE
        bodyView.text = alert.body
        bodyView.scrollTo(0, 0)
        // popup_show_email_body hides e-mail bodies; an SMS is all body.
        val showBody = alert.type != 0 || prefs.getBoolean("popup_show_email_body", true)
        bodyView.visibility = if (showBody && !TextUtils.isEmpty(alert.body)) View.VISIBLE else View.GONE

        val paged = if (alerts.size > 1) View.VISIBLE else View.GONE
        countView.visibility = paged
        previousView.visibility = paged
        nextView.visibility = paged
        countView.text = getString(R.string.popup_count, index + 1, alerts.size)

        iconView.tag = alert.getId()
        iconView.setImageResource(DrawableIds.ic_contact)
        if (!preview && alert.getId() >= 0) {
            val view = iconView
            scope.launch(Dispatchers.IO) { runLoadSenderIcon(this@PopupActivity, view, alert.getId()) }
        }

        replyLayout.visibility = View.GONE
        replyInput.setText("")

        // Text-and-icon buttons (style 2) leave no room for the left command.
        val left = if (style.buttonStyle == 2) Command.NONE
        else prefs.getInt(Command.Popup.COMMAND1, Command.Popup.DEFAULT_COMMAND1)
        bindCommand(leftButton, left, alert)
        bindCommand(middleButton, prefs.getInt(Command.Popup.COMMAND2, Command.Popup.DEFAULT_COMMAND2), alert)
        bindCommand(rightButton, prefs.getInt(Command.Popup.COMMAND3, Command.Popup.DEFAULT_COMMAND3), alert)
        moreView.visibility = if (overflowCommands(alert).isEmpty()) View.GONE else View.VISIBLE
    }

    /** Button style 0 shows the label, 1 the icon, 2 both. */
    private fun bindCommand(button: Button, command: Int, alert: Alert) {
        if (command == Command.NONE || !Command.isSupported(alert.type, command)) {
            button.visibility = View.GONE
            return
        }
        button.visibility = View.VISIBLE
        val label = getString(Command.toShortStringResId(command))
        button.text = if (style.buttonStyle == 1) "" else label
        button.contentDescription = label
        val icon = if (style.buttonStyle == 0) null else ContextCompat.getDrawable(this, Command.toBigIconResId(command))
        button.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null)
        button.setOnClickListener { runCommand(command) }
    }

    /** The stored overflow list (a JSON array of command ids) less what the message cannot do. */
    private fun overflowCommands(alert: Alert): List<Int> {
        val commands = ArrayList<Int>()
        val stored = prefs.getString(Command.Popup.OVERFLOW_COMMANDS, CommandTextMapper.CommandDefaults.defaultOverflowCommands())
        try {
            val array = JSONArray(stored)
            for (i in 0 until array.length()) {
                val command = array.getString(i).toInt()
                if (Command.isSupported(alert.type, command)) commands.add(command)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return commands
    }

    private fun showOverflow() {
        val menu = PopupMenu(this, moreView)
        overflowCommands(alerts[index]).forEachIndexed { order, command ->
            menu.menu.add(Menu.NONE, command, order, Command.toStringResId(command))
        }
        menu.setOnMenuItemClickListener { item ->
            runCommand(item.itemId)
            true
        }
        menu.show()
    }

    private fun page(step: Int) {
        index = (index + step + alerts.size) % alerts.size
        showAlert()
    }

    /**
     * Runs a command on the message shown, as the notification buttons do (CommandReceiver):
     * acting on it stops the alert's sound and repeats, and the message leaves the popup once done.
     */
    private fun runCommand(command: Int) {
        if (preview) {
            finish()
            return
        }
        val id = alerts[index].getId()
        ViewFactory.AppInfoHelper.refreshState(this)
        when (command) {
            Command.QUICK_REPLY -> {
                replyLayout.visibility = View.VISIBLE
                replyInput.requestFocus()
            }
            Command.CLOSE -> removeAlert(id)
            Command.OPEN -> {
                ViewFactory.AppInfoHelper.performCommand0(this, id.toString())
                messageDone(id)
            }
            // The reply screen returns to this popup (ReplyActivity relaunches it).
            Command.REPLY -> ViewFactory.AppInfoHelper.performCommand2(this, id.toString())
            Command.REMOVE_NOTIFICATION -> messageDone(id)
            Command.REMOVE_ALL_NOTIFICATIONS -> {
                ViewFactory.AppInfoHelper.clearNotifications(this)
                for (alert in alerts) AlertDatabase.MessageSpamStore.markCancelled(this, alert.getId())
                alerts.clear()
                finish()
            }
            Command.DISABLE -> {
                prefs.edit().putBoolean("alerts_enabled", false).apply()
                finish()
            }
            Command.MARK_AS_READ, Command.MARK_AS_HIGH_PRIORITY, Command.DELETE_MESSAGE, Command.ARCHIVE -> {
                runServerCommand(command, id)
                messageDone(id)
            }
        }
    }

    /** The mail-server commands run off the main thread; a toast tells how they went. */
    private fun runServerCommand(command: Int, id: Int) {
        val context = applicationContext
        // Not the activity's scope: they hold no activity, and the popup closes before they end.
        CoroutineScope(Dispatchers.Main).launch {
            val success = withContext(Dispatchers.IO) {
                when (command) {
                    Command.MARK_AS_READ -> ViewFactory.AppInfoHelper.performCommand3(context, id.toString())
                    Command.MARK_AS_HIGH_PRIORITY -> ViewFactory.AppInfoHelper.performCommand5(context, id.toString())
                    Command.DELETE_MESSAGE -> ViewFactory.AppInfoHelper.performCommand6(context, id.toString())
                    else -> ViewFactory.AppInfoHelper.performCommand9(context, id.toString())
                }
            }
            ToastHelper.showToast(
                context, context.getString(if (success) R.string.success else StringIds.failed), Toast.LENGTH_SHORT
            )
        }
    }

    /** The message is dealt with: its notification row is marked cancelled and it leaves the popup. */
    private fun messageDone(id: Int) {
        AlertDatabase.MessageSpamStore.markCancelled(this, id)
        removeAlert(id)
    }

    private fun removeAlert(id: Int) {
        val position = alerts.indexOfFirst { it.getId() == id }
        if (position < 0) return
        alerts.removeAt(position)
        if (alerts.isEmpty()) {
            finish()
            return
        }
        if (position < index || index >= alerts.size) index--
        showAlert()
    }

    private fun onSendClicked() {
        val text = Ref.ObjectRef<String>()
        text.element = replyInput.text.toString()
        if (TextUtils.isEmpty(text.element)) return
        val alert = alerts[index]
        replyLayout.visibility = View.GONE
        scope.launch { runSendMessage(this@PopupActivity, alert, text) }
    }

    /**
     * Sends the quick reply to the message [id] (by its account, or by SMS); once sent the message
     * is done, and with popup_close_after_reply it leaves the popup.
     */
    suspend fun sendMessage(id: Int, text: String) {
        val context = applicationContext
        val sent = withContext(Dispatchers.IO) {
            ViewFactory.AppInfoHelper.sendReply(context, null, id.toString(), text)
        }
        ToastHelper.showToast(context, context.getString(if (sent) R.string.success else StringIds.failed), Toast.LENGTH_SHORT)
        if (!sent || isFinishing) return
        replyInput.setText("")
        AlertDatabase.MessageSpamStore.markCancelled(context, id)
        if (prefs.getBoolean("popup_close_after_reply", true)) removeAlert(id)
    }

    /**
     * Shows the sender's contact photo (pref show_contact_photo), else the account's icon, in
     * [imageView] if it still shows message [senderId]. Reads the database: runs off the main thread.
     */
    fun loadSenderIcon(imageView: ImageView, senderId: Int) {
        val row = AlertDatabase.MessageSpamStore.readMessageValues(applicationContext, senderId) ?: return
        val photo: Uri? = if (prefs.getBoolean("show_contact_photo", true)) {
            AppInfoHelper.getContactPhotoUri(applicationContext, row.getAsString("replyTo"))
        } else null
        var icon = DrawableIds.ic_contact
        if (row.getAsInteger("type") == 0) {
            AlertDatabase.AccountQueries.loadAccountValues(applicationContext, row.getAsInteger("accountId") ?: -1)?.let {
                icon = AlertDatabase.Accounts.Types.getIconRes(it.getAsInteger("type") ?: -1, it.getAsInteger("serverType") ?: 0)
            }
        }
        imageView.post {
            if (imageView.tag == senderId) {
                if (photo != null) imageView.setImageURI(photo) else imageView.setImageResource(icon)
            }
        }
    }

    private fun showCannedResponses() {
        val dialog = CannedDialogFragment.newInstance(object : CannedDialogFragment.CannedListener {
            override fun onMessageSelected(dialog: DialogFragment?, message: String) {
                dialog?.dismiss()
                // Canned text may hold HTML; only its plain text goes into the field.
                replyInput.setText(Jsoup.parse(message).text())
            }

            override fun onCancel(dialog: DialogFragment?) {
                dialog?.dismiss()
            }
        })
        try {
            dialog.show(supportFragmentManager, "canned_dialog_tag")
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }
    }

    @Suppress("DEPRECATION")
    private fun startVoiceInput() {
        try {
            val voice = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            voice.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            startActivityForResult(voice, VOICE_REQUEST)
        } catch (e: ActivityNotFoundException) {
            ToastHelper.showErrorToast(this, "error no voice search app", Toast.LENGTH_LONG)
        }
    }

    companion object {
        private val TAG = PopupActivity::class.java.name
        private const val VOICE_REQUEST = 34

        /** When a popup last showed a message (ms since the epoch); 0 before the first. */
        var lastPopupTime: Long = 0L
    }
}
