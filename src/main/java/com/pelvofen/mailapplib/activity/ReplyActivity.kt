/*
 * A dialog-styled screen for composing an SMS reply to a stored notification event. onCreate reads
 * the event id from the intent, looks up its replyTo value through a content provider for the
 * title, and wires the send, cancel, voice, canned-reply and encoding controls. Each edit goes
 * through a TextWatcher that refreshes the segment counter and, at most once per screen, offers a
 * switch to Unicode. Sending runs in a coroutine that hands the text to SmsGateway on the IO
 * dispatcher, toasts the outcome, sets RESULT_OK and finishes. A companion flag records whether
 * the screen is between onStart and onStop.
 */
package com.pelvofen.mailapplib.activity

import app.backup.DrawableIds
import app.backup.LayoutIds
import app.backup.ResourceIds
import core.SmsGateway
import app.backup.StringIds
import app.dialog.CannedDialogFragment
import app.alerts.AlertDatabase
import app.util.ToastHelper
import logging.Logger
import app.prefs.PreferenceHelper
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.speech.RecognizerIntent
import android.telephony.SmsMessage
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jsoup.Jsoup

class ReplyActivity : AppCompatActivity() {

    /**
     * Coroutines launched here start and resume on the main thread, so the UI calls made after the
     * IO switch in sendSms run on the UI thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    /**
     * Set from the "notification_info_id" extra, or -1 when absent; used both as the _id for the
     * replyTo lookup and, as a string, as an argument to SmsGateway.sendSmsMessage.
     */
    private var notificationInfoId = 0

    private var messageInput: EditText? = null
    private var charCountView: TextView? = null
    private var encodingButton: Button? = null
    /**
     * Starts from the "use_unicode_encoding" preference and is then flipped only in memory, by the
     * encoding button or the suggestion dialog; it is never written back to preferences.
     */
    private var useUnicode = false
    /**
     * Latches true once the Unicode suggestion has been shown, so it appears at most once per
     * activity instance.
     */
    private var unicodeSuggested = false

    private var cannedDialog: DialogFragment? = null
    private val cannedListener = CannedListener()

    /**
     * Returns the replyTo column of the notification row whose _id equals id, reading only the
     * first row; the result is an empty string when the cursor is null, has no rows, or any
     * exception is thrown (including a missing column).
     */
    private fun getReplyTo(context: Context, id: Int): String {
        val contentResolver = context.contentResolver
        var r = ""
        try {
            val uri = AlertDatabase.notificationTableUri
            val cursor = contentResolver.query(
                uri,  // Content URI
                null,  // Columns to return
                "_id=?",  // Selection
                arrayOf(id.toString()),  // Selection args
                null
            ) // Sort order
            if (cursor != null) {
                // use closes the cursor on every exit, including the early return for zero rows.
                cursor.use {
                    if (it.count == 0) {
                        Log.w(TAG, "Notification event no longer exists")
                        return r
                    }
                    cursor.moveToFirst()
                    r = cursor.getString(cursor.getColumnIndexOrThrow("replyTo"))
                }
            } else {
                Log.w(TAG, "Notification event no longer exists")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return r
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Code 34 matches the request made by the mic button; on success the first recognition
        // result replaces whatever text was in the input.
        if (requestCode == 34 && resultCode == RESULT_OK) {
            data?.let {
                val results = it.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                messageInput!!.setText(results!![0])
            }
        }
    }

    override fun finish() {
        super.finish()
        // The same slide animation is applied after finish, back and every startActivity call, so
        // all transitions in and out of this screen match.
        overridePendingTransition(android.R.anim.slide_in_left,
            android.R.anim.slide_out_right)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(android.R.anim.slide_in_left,
            android.R.anim.slide_out_right)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The no-title feature must be requested before super.onCreate and setContentView, or the
        // window feature request is rejected.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        this.window .setBackgroundDrawableResource(DrawableIds.dark_bg)
        setContentView(LayoutIds.dialog_reply)
        notificationInfoId = intent.getIntExtra("notification_info_id", -1)

        // use the sender's name as the title
        var replyTo  = getReplyTo(this, notificationInfoId)
        // When the lookup returns an empty string the title falls back to a generic recipient
        // string.
        if (TextUtils.isEmpty(replyTo)) { replyTo = getString(StringIds.recipient) }
        this@ReplyActivity.setTitle(replyTo)
        messageInput = findViewById<EditText>(ResourceIds.edt)
        messageInput?.setTextColor(Color.WHITE)

        val btnSend: ImageView = findViewById<View>(ResourceIds.btn_send) as ImageView
        btnSend.setOnClickListener {
            Log.d(TAG, "onCreate: send is clicked in Reply Activity 95")
            // Reads the input at click time, so text from voice or canned replies is included.
            val message: String = messageInput?.text.toString()
            sendMessage(message, replyTo)
        }
        val btnCancel = findViewById<Button>(ResourceIds.btn_cancel)
        btnCancel.setOnClickListener { close() }

        val micBtn: ImageView = findViewById <View>(ResourceIds.img_mic) as ImageView
        micBtn.setOnClickListener {
            try {
                // request voice input from STT service
                val voiceIntent = Intent("android.speech.action.RECOGNIZE_SPEECH")
                voiceIntent.putExtra("android.speech.extra.LANGUAGE_MODEL", RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                startActivityForResult(voiceIntent, 34)
            } catch (ex: ActivityNotFoundException) {
                // With no recognizer installed, an error toast is shown and a store page for a
                // voice search app is opened; if that launch also fails it is only logged.
                try {
                    Logger.warning(TAG, "warning abnormal device: voice search app not installed: launching installer")
                    ToastHelper.showErrorToast(this@ReplyActivity, "error no voice search app", Toast.LENGTH_LONG)
                    val installIntent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://market.android.com/details?id=com.google.android.voicesearch")
                    )
                    startActivity(installIntent)
                } catch (e: Exception) {
                    Logger.error(TAG, "Opening android market failed" + e.message)
                }
            }

        }
        val btnCanned: Button = findViewById(ResourceIds.btn_canned)
        btnCanned.setOnClickListener { showCannedResponses() }

        charCountView = findViewById(ResourceIds.txt_char_count)
        encodingButton = findViewById(ResourceIds.btn_encoding)
        val prefs = PreferenceHelper.get(this)
        // The encoding state is loaded before the label and counter are first drawn so both
        // reflect the saved preference.
        useUnicode = prefs.getBoolean("use_unicode_encoding", false)
        updateEncodingLabel()
        encodingButton?.setOnClickListener { onEncodingClicked() }
        messageInput?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // After every edit the counter is recomputed and the text is checked for characters
            // that need Unicode.
            override fun afterTextChanged(s: Editable?) {
                updateCharCount()
                checkUnicodeNeeded(s?.toString() ?: "")
            }
        })
        // Draws the counter once for the initial text, since the watcher fires only on later
        // edits.
        updateCharCount()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Runs on every destroy, including the finish after sending or cancelling, handing
        // ToastHelper.relaunch this activity and PopupActivity's class.
        ToastHelper.relaunch(this, PopupActivity::class.java)
    }

    override fun onStart() {
        super.onStart()
        // The flag is true only between onStart and onStop, so it tracks visibility rather than
        // the resumed state.
        ReplyActivity.isResumed = true
    }

    override fun onStop() {
        super.onStop()
        ReplyActivity.isResumed = false
    }

    override fun startActivity(intent: Intent) {
        super.startActivity(intent)
        overridePendingTransition(android.R.anim.slide_in_left,
            android.R.anim.slide_out_right)
    }

    private fun close() {
        finish()
    }

    private fun sendMessage(message: String, replyTo: String) {
        // Finishes with RESULT_OK once sendSms returns, whether or not the send succeeded.
        scope.launch {
            sendSms(message, useUnicode)
            setResult(RESULT_OK)
            finish()
        }
    }

    private suspend fun sendSms(message: String, useUnicode: Boolean) {
        val success = withContext(Dispatchers.IO) {
            SmsGateway.sendSmsMessage(applicationContext, null, notificationInfoId.toString(), message, useUnicode)
        }
        // Skips the toast when the activity is already finishing; the boolean from the gateway
        // picks "Sent" or "Send failed".
        if (isFinishing) return
        try {
            if (success) {
                ToastHelper.showToast(applicationContext, "Sent", Toast.LENGTH_SHORT)
            } else {
                ToastHelper.showToast(applicationContext, "Send failed", Toast.LENGTH_SHORT)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun showCannedResponses() {
        // A new dialog is built on each tap with the shared listener and an empty arguments
        // bundle; failures when showing it are only logged.
        val transaction = supportFragmentManager.beginTransaction()
        // show the canned responses dialog
        cannedDialog = CannedDialogFragment.newInstance(cannedListener)
        try {
            val args = Bundle()
            cannedDialog?.arguments = args
            cannedDialog?.show(transaction, "canned_dialog_tag")
        } catch (e: Exception) { Log.e(TAG, e.toString()) }
    }

    private fun checkUnicodeNeeded(text: String) {
        // Returns early once Unicode is on or the suggestion has been shown; empty text never
        // triggers it.
        if (useUnicode || unicodeSuggested) return
        // Any difference between the text and SmsGateway.encodeForSms(text) counts as needing
        // Unicode and triggers the suggestion.
        if (text.isNotEmpty() && text != SmsGateway.encodeForSms(text)) {
            unicodeSuggested = true
            showUnicodeSuggestion()
        }
    }

    private fun showUnicodeSuggestion() {
        // The positive button switches to Unicode and redraws label and counter; the negative
        // button only closes, and unicodeSuggested stays true so the prompt is not repeated.
        AlertDialog.Builder(this)
            .setTitle(StringIds.suggest_unicode_title)
            .setMessage(StringIds.suggest_unicode_message)
            .setPositiveButton(StringIds.switch_to_unicode) { _, _ ->
                useUnicode = true
                updateEncodingLabel()
                updateCharCount()
            }
            .setNegativeButton(StringIds.send_anyway, null)
            .show()
    }

    private fun updateCharCount() {
        val text = messageInput?.text?.toString() ?: ""
        // calculateLength returns message count, code units used and code units remaining; the
        // second argument asks for 7-bit only when Unicode is off. For 10 GSM-7 characters in one
        // message it gives [1, 10, 150], so the label reads "150/160 (1)": remaining over
        // remaining plus used, then the message count.
        val result = SmsMessage.calculateLength(text, !useUnicode)
        val effectiveLength = result[0]
        val usedChars = result[2]
        val charsPerMsg = usedChars + result[1]
        charCountView?.text = "$usedChars/$charsPerMsg ($effectiveLength)"
    }

    private fun updateEncodingLabel() {
        encodingButton?.text = getString(
            if (useUnicode) StringIds.encoding_unicode else StringIds.encoding_gsm7)
    }

    private fun onEncodingClicked() {
        // Toggling does not reset unicodeSuggested, so switching back to GSM-7 will not bring the
        // suggestion back.
        useUnicode = !useUnicode
        updateEncodingLabel()
        updateCharCount()
    }

    /**
     * Both callbacks dismiss the dialog and drop the reference; a selected reply is parsed as HTML
     * by Jsoup and only its plain text goes into the input, which fires the TextWatcher.
     */
    inner class CannedListener : CannedDialogFragment.CannedListener {
        override fun onCancel(dialog: DialogFragment?) {
            dialog?.dismiss()
            cannedDialog = null
        }

        override fun onMessageSelected(dialog: DialogFragment?, message: String) {
            dialog?.dismiss()
            cannedDialog = null
            messageInput!!.setText(Jsoup.parse(message).text())
        }
    }

    companion object {
        private val TAG = ReplyActivity::class.java.getName()
        fun isReplyResumed(): Boolean {
            return isResumed
        }

        /**
         * Held in the companion, so the flag is shared by all instances and reflects the last
         * onStart or onStop of any of them.
         */
        private var isResumed = false
    }
}
