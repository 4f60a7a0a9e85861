/*
 * Starts the shared AlertedMail server and account, then replies in four ways and reads what
 * GreenMail's SMTP side received: the popup's quick reply, the watch's voice reply through
 * WearReplyActivity, reply all from EmailViewerActivity, and each notification's Reply button
 * through EmailComposeActivity. startedActivity drains the application's whole queue of started
 * activities and keeps the earliest match, so any other starts made since the previous call are
 * thrown away. Two shorter tests cover a viewer opened for an id with no row, and the quoting of
 * the original body when the composer hands off to a mail app.
 */
package com.pelvofen.mailapplib.receiver

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import androidx.loader.app.LoaderManager
import androidx.preference.PreferenceManager
import app.backup.FirstRun
import app.backup.ResourceIds
import app.backup.ViewFactory
import com.pelvofen.mailapplib.activity.EmailComposeActivity
import com.pelvofen.mailapplib.activity.EmailViewerActivity
import com.pelvofen.mailapplib.activity.PopupActivity
import com.pelvofen.mailapplib.activity.WearReplyActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import javax.mail.Message
import javax.mail.internet.MimeMessage

/**
 * Quick replies to alerted messages, from the popup and from the watch, reach the SMTP server;
 * reply all leaves out the user's own address; a notification's Reply button opens the composer
 * addressed to the message's sender.
 */
@RunWith(RobolectricTestRunner::class)
class ReplyCommandTest {
    private val context = RuntimeEnvironment.getApplication()
    private val mail = AlertedMail(context)

    @After
    fun stopServer() = mail.server.stop()

    /** The earliest start of activity [name] since the last look (the shadow hands the latest first). */
    private fun startedActivity(name: String): Intent =
        generateSequence { shadowOf(context).nextStartedActivity }.toList().last { it.component!!.className == name }

    /**
     * Returns the first received message with that exact subject, or null while none has arrived
     * yet.
     */
    private fun reply(subject: String): MimeMessage? = mail.server.receivedMessages.firstOrNull { it.subject == subject }

    @Test
    fun repliesAreSentToTheSender() {
        FirstRun.ready(context)
        // Written before mail.start, so the notifications built during it see the setting.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("status_command1", 2).commit()
        mail.start()
        val (quarterly, lunch) = mail.messages()

        // The popup of the first message: quick reply, type, send.
        val popup = Robolectric.buildActivity(PopupActivity::class.java, startedActivity(PopupActivity::class.java.name))
            .setup().get()
        // The left button opens the quick-reply field inside the popup; the reply is sent only by
        // the send button.
        popup.findViewById<View>(ResourceIds.btn_left).performClick()
        popup.findViewById<EditText>(ResourceIds.edt).setText("On my way")
        popup.findViewById<View>(ResourceIds.btn_send).performClick()
        // Sending happens off the test thread, so arrival is polled.
        AlertedMail.await("popup reply sent") { reply("Re: Quarterly report") != null }
        val first = reply("Re: Quarterly report")!!
        // The recipient is a bare address, and the sender is the account's own address.
        assertEquals("ann@example.com", first.getRecipients(Message.RecipientType.TO).single().toString())
        assertEquals(AlertedMail.ME, first.from.single().toString())
        assertEquals("On my way", first.content.toString().trim())

        // The watch's reply action on the second message's notification, answered by voice.
        val action = NotificationCompat.WearableExtender(lunch).actions.single { it.remoteInputs != null }
        // addResultsToIntent stores the voice answer under the key extra_reply in this fill-in
        // intent, and sending with it merges that answer into the action's own intent.
        val answer = Intent()
        RemoteInput.addResultsToIntent(action.remoteInputs!!, answer, Bundle().apply { putCharSequence("extra_reply", "Thanks") })
        action.actionIntent!!.send(context, 0, answer)
        // The action only starts WearReplyActivity; the reply is sent once that activity is built
        // and set up.
        Robolectric.buildActivity(WearReplyActivity::class.java, startedActivity(WearReplyActivity::class.java.name)).setup()
        AlertedMail.await("watch reply sent") { reply("Re: Lunch") != null }
        val second = reply("Re: Lunch")!!
        assertEquals("bob@example.com", second.getRecipients(Message.RecipientType.TO).single().toString())
        assertEquals("Thanks", second.content.toString().trim())

        // Reply all from the in-app viewer of the second message: its sender and Cc, not the user.
        ViewFactory.openEmailViewer(context, AlertedMail.infoId(lunch.contentIntent), false)
        val viewer = Robolectric.buildActivity(EmailViewerActivity::class.java, startedActivity(EmailViewerActivity::class.java.name))
            .setup().get()
        // The viewer must show the subject and have no loaders still running before reply all has
        // a loaded message to work from.
        AlertedMail.await("viewer loaded") {
            viewer.findViewById<TextView>(ResourceIds.txt_subject).text.toString() == "Lunch" &&
                !LoaderManager.getInstance(viewer).hasRunningLoaders()
        }
        shadowOf(viewer).clickMenuItem(ResourceIds.menu_reply_all)
        // The viewer finishes once it has started the composer.
        AlertedMail.await("composer opened") { viewer.isFinishing }
        val compose = startedActivity(EmailComposeActivity::class.java.name)
        // The message went to the user with Carol on Cc, so reply all puts the sender in To, Carol
        // in Cc, and drops the user's own address.
        assertEquals(listOf("bob@example.com"), compose.getStringArrayExtra("to")!!.toList())
        assertEquals(listOf("carol@example.com"), compose.getStringArrayExtra("cc")!!.toList())

        // The notification button Reply on each message: the composer opens addressed to its sender.
        for ((notification, sender, subject) in listOf(
            Triple(quarterly, "ann@example.com", "Re: Quarterly report"), Triple(lunch, "bob@example.com", "Re: Lunch")
        )) {
            // The button is picked by the cmd_id 2 saved in its PendingIntent; -2 is a default
            // that no action carries.
            notification.actions.single { shadowOf(it.actionIntent).savedIntent.getIntExtra("cmd_id", -2) == 2 }.actionIntent.send()
            // Idling the looper delivers the command so that the composer's start is recorded.
            shadowOf(Looper.getMainLooper()).idle()
            val intent = startedActivity(EmailComposeActivity::class.java.name)
            assertEquals(listOf(sender), intent.getStringArrayExtra("to")!!.toList())
            val compose = Robolectric.buildActivity(EmailComposeActivity::class.java, intent).setup().get()
            // The subject is filled in asynchronously, so it is polled until it reads "Re: " plus
            // the original subject.
            AlertedMail.await("reply subject") { compose.findViewById<EditText>(ResourceIds.edt_subject).text.toString() == subject }
            shadowOf(compose).clickMenuItem(ResourceIds.menu_send)
            // The quick reply to the same message went first.
            AlertedMail.await("reply sent") { mail.server.receivedMessages.count { it.subject == subject } == 2 }
            // The last message with the subject is the one the composer just sent.
            assertEquals(sender, mail.server.receivedMessages.last { it.subject == subject }.getRecipients(Message.RecipientType.TO).single().toString())
        }
    }

    @Test
    fun replyToAMessageNoLongerStoredClosesTheViewer() {
        FirstRun.ready(context)
        // Id 999 matches no notification row.
        ViewFactory.openEmailViewer(context, 999, false)
        val viewer = Robolectric.buildActivity(EmailViewerActivity::class.java, startedActivity(EmailViewerActivity::class.java.name))
            .setup().get()
        // No notification row has this id, so the viewer holds no message to answer.
        shadowOf(Looper.getMainLooper()).idle()
        // With nothing loaded, Reply finishes the viewer instead of opening a composer.
        shadowOf(viewer).clickMenuItem(ResourceIds.menu_reply)
        assertTrue(viewer.isFinishing)
    }

    @Test
    fun everyLineOfTheOriginalIsQuotedForTheMailApp() {
        FirstRun.ready(context)
        val intent = Intent(context, EmailComposeActivity::class.java).putExtra("to", arrayOf("bob@example.com"))
        val compose = Robolectric.buildActivity(EmailComposeActivity::class.java, intent).setup().get()
        compose.findViewById<EditText>(ResourceIds.edt_body).setText("Sounds good")
        // Ticking the box attaches the original body to the text handed to the mail app.
        compose.findViewById<CheckBox>(ResourceIds.chk_attach_body).isChecked = true
        compose.findViewById<EditText>(ResourceIds.edt_original_body).setText("Lunch at noon?\nSee you there")
        // The switch button starts an activity carrying the assembled text in EXTRA_TEXT.
        compose.findViewById<View>(ResourceIds.btn_switch_to_app).performClick()
        val body = shadowOf(compose).nextStartedActivity.getStringExtra(Intent.EXTRA_TEXT)!!
        // Each line of the original gets a '>' with no following space, so "Lunch at noon?\nSee
        // you there" must end the body as ">Lunch at noon?\n>See you there".
        assertTrue(body, body.endsWith(">Lunch at noon?\n>See you there"))
    }
}
