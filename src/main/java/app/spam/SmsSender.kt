package app.spam

import android.content.Context
import android.text.TextUtils
import androidx.preference.PreferenceManager
import core.SmsGateway
import logging.Logger

/**
 * The email-to-SMS gateway: a mail whose subject starts with the prefix (preference "prefix",
 * default "ets") and a colon, followed by a phone number, is forwarded by SMS to that number,
 * e.g. the subject "ets: +15551234567" sends the mail's text to +15551234567.
 */
class SmsSender(private val context: Context) {
    /** Sends [body] to the number in [subject]; a subject without a number sends nothing. */
    fun forward(subject: String?, body: String) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val prefix = prefs.getString("prefix", "ets") + ":"
        if (subject == null || !subject.lowercase().startsWith(prefix.lowercase())) {
            return
        }
        val number = subject.substring(prefix.length).trim().split(Regex("\\s+")).firstOrNull()
        if (TextUtils.isEmpty(number) || !number!!.any(Char::isDigit)) {
            Logger.info(TAG, "No phone number after '$prefix' in the subject")
            return
        }
        SmsGateway.sendSmsMessage(context, number, "", body, prefs.getBoolean("use_unicode_encoding", false))
    }

    private companion object {
        val TAG: String = SmsSender::class.java.name
    }
}
