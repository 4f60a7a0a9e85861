package com.pelvofen.mailapplib.receiver

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.preference.PreferenceManager
import app.alerts.AlertDatabase
import app.backup.FirstRun
import com.icegreen.greenmail.user.GreenMailUser
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup
import com.pelvofen.mailapplib.service.mail.MailAppService
import crypto.CipherSeeds
import crypto.HexAesCipher
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.time.Duration
import java.util.Properties
import javax.mail.Message
import javax.mail.Session
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeMessage

/**
 * Two messages alerted through the app's own mail check: a GreenMail server (IMAP 143, SMTP 25) on
 * a loopback address that the account names as its host, the account row as the account editor
 * stores it (credentials encrypted), its inbox marked for scanning, and MailAppService started as
 * the system starts it. The default alert shows popups and repeats once a minute; its vibration
 * is "None".
 */
class AlertedMail(private val context: Context) {
    val server = GreenMail(arrayOf(ServerSetup(25, HOST, "smtp"), ServerSetup(143, HOST, "imap")))
    lateinit var user: GreenMailUser
    lateinit var service: ServiceController<MailAppService>
    private val notificationManager = context.getSystemService(NotificationManager::class.java)

    fun start(): AlertedMail {
        FirstRun.ready(context)
        server.start()
        user = server.setUser(ME, "me", "secret")
        server.managers.imapHostManager.createMailbox(user, "Archive")
        user.deliver(message("Ann Example <ann@example.com>", "Quarterly report"))
        user.deliver(message("Bob Example <bob@example.com>", "Lunch"))

        fun encrypt(text: String) = HexAesCipher.encrypt(context, CipherSeeds.ACCOUNT, text)
        val account = ContentValues()
        account.put("description", "Work")
        account.put("serverType", 1)
        account.put("host", HOST)
        account.put("domain", "")
        account.put("use_tls", 0)
        account.put("userName", encrypt("me"))
        account.put("password", encrypt("secret"))
        account.put("emailAddress", encrypt(ME))
        account.put("smtp_host", HOST)
        account.put("smtp_port", 25)
        account.put("primaryFolderName", "INBOX")
        account.put("archiveFolderName", "Archive")
        account.put("checkInterval", 900000)
        val resolver = context.contentResolver
        val accountId = resolver.insert(AlertDatabase.getAccountTableUri(), account)!!.lastPathSegment
        val folder = ContentValues()
        folder.put("account_id", accountId)
        folder.put("name", "INBOX")
        folder.put("scanned", 1)
        resolver.insert(AlertDatabase.getFolderTableUri(), folder)

        val alert = ContentValues()
        alert.put("showPopup", 1)
        alert.put("overrideNotifications", 1)
        alert.put("showSystemTray", 1)
        alert.put("repeat", 1)
        alert.put("repeatCount", 1)
        alert.put("repeatInterval", 1)
        alert.put("vibrateOnSound", 0)
        resolver.update(AlertDatabase.alertTableUri, alert, "profile_id=1 AND type=1 AND messageType=0", null)
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putInt("notification_mode", 0) // popups whether or not the app is in front
            .putInt("status_command3", 6) // the third button deletes
            .commit()

        // A device that has been up longer than the check interval: the account is due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(20))
        service = Robolectric.buildService(MailAppService::class.java, Intent()).create().startCommand(0, 1)
        await("two messages notified") { messages().size == 2 }
        return this
    }

    /** The posted message notifications (not their group's summary), in the order of their messages. */
    fun messages(): List<Notification> = shadowOf(notificationManager).allNotifications
        .filter { it.group == "mail-app-messages" && it.flags and Notification.FLAG_GROUP_SUMMARY == 0 }
        .sortedBy { infoId(it.contentIntent) }

    fun title(n: Notification) = n.extras.getString(Notification.EXTRA_TITLE)

    companion object {
        /** The mail server's loopback address, which the account names as its host. */
        const val HOST = "127.0.0.12"
        const val ME = "me@example.com"

        /** A message to the user, copied to Carol, with a Message-ID. */
        fun message(from: String, subject: String): MimeMessage {
            val m = MimeMessage(Session.getInstance(Properties()))
            m.setFrom(InternetAddress(from))
            m.setRecipient(Message.RecipientType.TO, InternetAddress(ME))
            m.setRecipient(Message.RecipientType.CC, InternetAddress("carol@example.com"))
            m.subject = subject
            m.setText("Body of $subject")
            m.saveChanges()
            return m
        }

        fun infoId(pi: PendingIntent) = shadowOf(pi).savedIntent.getIntExtra("notification_info_id", -1)

        /** Runs the main looper, with the clock going on, until [done] or 60 s. */
        fun await(what: String, done: () -> Boolean) {
            val deadline = System.currentTimeMillis() + 60000
            while (!done() && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(50)
            }
            assertTrue(what, done())
        }
    }
}
