package com.pelvofen.mailapplib.service

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.provider.Telephony
import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * With SMS alerts on (and no SMS app picked), a received SMS is alerted in the tray and the history;
 * a sender who is not a contact shows as the phone number.
 */
@RunWith(RobolectricTestRunner::class)
class SmsAlertTest {
    @get:Rule
    val rig = MailRig()

    /** An SMS-DELIVER PDU (3GPP) from +15551234567 with [text] in UCS-2. */
    private fun pdu(text: String): ByteArray {
        val body = text.toByteArray(Charsets.UTF_16BE)
        // No SMSC, SMS-DELIVER, 11-digit international sender, PID 0, UCS-2, a time stamp.
        val head = "00" + "04" + "0B91" + "5155214365F7" + "00" + "08" + "42101021430000"
        return (head.chunked(2).map { it.toInt(16).toByte() } + body.size.toByte()).toByteArray() + body
    }

    @Test
    fun receivedSmsIsAlerted() {
        PreferenceManager.getDefaultSharedPreferences(rig.app).edit().putBoolean("sms", true).commit()
        rig.leaveApp()
        val sms = Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", arrayOf<Any>(pdu("Server down")))
            .putExtra("format", "3gpp")
        rig.app.sendBroadcast(sms)
        rig.waitFor { rig.historySubjects().isNotEmpty() }
        assertEquals(listOf("Server down"), rig.historySubjects())
        assertEquals(1, rig.notificationRows())
        assertEquals(listOf("Server down"), rig.trayTexts())
        val alert = shadowOf(rig.app.getSystemService(NotificationManager::class.java)).allNotifications
            .single { it.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() == "Server down" }
        assertEquals("+15551234567", alert.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString())
    }
}
