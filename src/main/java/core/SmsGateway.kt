package core

import android.content.Context
import android.telephony.SmsManager
import android.text.TextUtils
import androidx.preference.PreferenceManager
import app.alerts.AlertDatabase
import logging.Logger
import java.text.Normalizer

/**
 * Sends SMS replies and forwards. Unless Unicode sending is chosen, text is first reduced to
 * plain characters (accents dropped) so that a message fits the 160-character GSM encoding.
 */
object SmsGateway {
    private val TAG = SmsGateway::class.java.name
    private val MARKS = Regex("\\p{InCombiningDiacriticalMarks}+")

    /** The text with accents removed, e.g. "Café" becomes "Cafe". */
    fun encodeForSms(text: String): String =
        MARKS.replace(Normalizer.normalize(text, Normalizer.Form.NFD), "")

    /** A reply as it will be sent: reduced by [encodeForSms] unless "use_unicode_encoding" is on. */
    fun processReplyText(context: Context, text: String): String {
        val unicode = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("use_unicode_encoding", false)
        return if (unicode) text else encodeForSms(text)
    }

    /**
     * Sends [message] to [phoneNumber], or, when that is null, to the sender (replyTo) of the
     * notification row [notificationInfoId]. Returns whether it was handed to the SMS service.
     */
    fun sendSmsMessage(
        context: Context, phoneNumber: String?, notificationInfoId: String,
        message: String, useUnicode: Boolean
    ): Boolean {
        var number = phoneNumber
        if (number == null) {
            val row = notificationInfoId.toIntOrNull()?.let {
                AlertDatabase.MessageSpamStore.readMessageValues(context, it)
            }
            number = row?.getAsString("replyTo")
        }
        if (TextUtils.isEmpty(number)) {
            Logger.warn(TAG, "No number to send the SMS to")
            return false
        }
        val text = if (useUnicode) message else encodeForSms(message)
        return try {
            @Suppress("DEPRECATION")
            val sms = SmsManager.getDefault()
            sms.sendMultipartTextMessage(number, null, sms.divideMessage(text), null, null)
            true
        } catch (e: Exception) {
            Logger.error(TAG, "SMS not sent: " + e.message)
            false
        }
    }
}
