/*
 * Drives an Exchange account through two checks against the EWS server object and then sends a
 * watch reply. The first check is followed by a wait for one EWS state row, and only then is mail
 * delivered, so the second check finds both messages. After that check, each message has one
 * notification row and one history row. The subjects are decrypted in row order and compared with
 * the delivery order. The first message's posted notification supplies the reply action, and its
 * reply is read back from the server's sent list.
 */
package app.email.scan

import android.app.Notification
import android.app.NotificationManager
import android.content.ContentValues
import android.content.Intent
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import app.alerts.AlertDatabase
import com.pelvofen.mailapplib.activity.WearReplyActivity
import crypto.CipherSeeds
import crypto.HexAesCipher
import ewsserver.EwsServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * An Exchange account checked against the stand-in EWS server alerts the mail that arrives, and a
 * quick reply from the watch goes out through EWS.
 */
@RunWith(RobolectricTestRunner::class)
class ExchangeCheckTest : AccountCheck() {
    @Test
    fun newMailIsAlerted() {
        addExchangeAccount("s3cret")
        // Turns on the system-tray notification for the alert row chosen by the where clause
        // below, because the reply step later searches the posted notifications.
        val tray = ContentValues().apply { put("overrideNotifications", 1); put("showSystemTray", 1) }
        // The clause matches only the alert with profile_id 1, type 1 and messageType 0, and other
        // alert rows keep their settings.
        context.contentResolver.update(AlertDatabase.alertTableUri, tray, "profile_id=1 AND type=1 AND messageType=0", null)
        // The first check subscribes to the inbox; mail arriving after it comes as new-mail events.
        check(1)
        // Delivery waits until exactly one EWS state row is stored.
        waitFor("the subscription") { count(AlertDatabase.getEwsStateUri()) == 1 }
        val ann = EwsServer.Mailbox("Ann Smith", "ann@example.com")
        // server is nullable, so each use asserts it with !!, and a null server fails here with a
        // NullPointerException.
        server!!.deliver(ann, "Invoice for May", "Please find it attached.")
        server!!.deliver(ann, "Lunch on Friday", "Noon?", importance = "High")

        check(2)
        // Both counts must reach two, one per delivered message, before the subjects are read.
        waitFor("two alerts") { count(AlertDatabase.notificationTableUri) == 2 && count(AlertDatabase.historyTableUri) == 2 }
        // Rows are sorted by _id, so the list lines up with the order of insertion, and that order
        // is compared with the delivery order.
        val subjects = context.contentResolver.query(AlertDatabase.notificationTableUri, null, null, null, "_id")!!.use { c ->
            generateSequence { if (c.moveToNext()) c else null }.map {
                // data4 holds the subject encrypted with the NOTIFICATION seed, and decrypting
                // with the same seed gives back the plain subject.
                HexAesCipher.decrypt(context, CipherSeeds.NOTIFICATION, it.getString(it.getColumnIndexOrThrow("data4")))
            }.toList()
        }
        assertEquals(listOf("Invoice for May", "Lunch on Friday"), subjects)

        // The watch's reply action on the first message's notification, answered by voice.
        val invoice = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
            .filter { it.group == "mail-app-messages" && it.flags and Notification.FLAG_GROUP_SUMMARY == 0 }
            .single { it.extras.getString(Notification.EXTRA_TEXT)?.contains("Invoice") == true }
        // single fails unless exactly one wearable action carries remote inputs.
        val action = NotificationCompat.WearableExtender(invoice).actions.single { it.remoteInputs != null }
        val answer = Intent()
        // The answer's bundle key must match the key of the action's RemoteInput, or the reply
        // text is not among the results.
        RemoteInput.addResultsToIntent(action.remoteInputs!!, answer, Bundle().apply { putCharSequence("extra_reply", "Paid") })
        action.actionIntent!!.send(context, 0, answer)
        // Sending the PendingIntent only records the activity start, so the activity is built here
        // from that recorded intent.
        Robolectric.buildActivity(WearReplyActivity::class.java, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).setup()
        waitFor("the reply") { server!!.sent.isNotEmpty() }
        // The reply keeps the original subject with "Re: " in front and goes to the sender of that
        // message.
        assertEquals("Re: Invoice for May", server!!.sent.single().subject)
        assertEquals("ann@example.com", server!!.sent.single().to.single().address)
    }
}
