package com.pelvofen.mailapplib.service

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.Process
import app.account.AccountEditor
import app.alerts.AlertDatabase
import app.backup.AppConfig
import app.backup.FirstRun
import app.backup.ResourceIds
import com.icegreen.greenmail.user.GreenMailUser
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup
import com.pelvofen.mailapplib.service.mail.MailAppService
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import java.util.Properties
import javax.mail.Message
import javax.mail.Session
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeMessage

/**
 * What the mail-check tests share: the app after its first-run setup, a GreenMail server on the
 * standard IMAP and POP3 ports of a loopback address (the account table has no port column), the
 * account editor, the services the app starts (handed to them as the system would), and what a
 * new message leaves behind. A test class holds it as a rule; each class runs in its own process,
 * as the app keeps process-wide state.
 */
class MailRig : ExternalResource() {
    val app = RuntimeEnvironment.getApplication()
    val host = "127.0.0.23"
    val mail = GreenMail(arrayOf(ServerSetup(143, host, "imap"), ServerSetup(110, host, "pop3")))
    lateinit var user: GreenMailUser
    private var service: ServiceController<MailAppService>? = null
    private var startId = 0

    override fun before() {
        FirstRun.ready(app)
        // A device that has been up for a while: an account never checked is due at once.
        ShadowSystemClock.advanceBy(Duration.ofHours(1))
        mail.start()
        user = mail.setUser("me@example.com", "me@example.com", "s3cret")
    }

    override fun after() {
        service?.destroy()
        mail.stop()
    }

    /** The user is not in the app, so alerts come as system notifications rather than popups. */
    fun leaveApp() {
        val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val process = ActivityManager.RunningAppProcessInfo(app.packageName, Process.myPid(), arrayOf(app.packageName))
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
        shadowOf(am).setProcesses(listOf(process))
    }

    fun deliver(subject: String, text: String = "See you at ten.") {
        val message = MimeMessage(Session.getInstance(Properties()))
        message.setFrom(InternetAddress("ann@example.com", "Ann Smith"))
        message.setRecipient(Message.RecipientType.TO, InternetAddress("me@example.com"))
        message.subject = subject
        message.setText(text, "UTF-8")
        message.saveChanges()
        user.deliver(message)
    }

    /** Adds "Other" account as a user does: server type picked, the editor's rows, then Back. */
    fun addAccount(serverType: Int, password: String = "s3cret", more: (AccountEditor) -> Unit = {}) {
        val editor = AccountEditor.newAccount(7, serverType)
        editor.type(ResourceIds.email_address, "me@example.com")
        editor.type(ResourceIds.password, password)
        editor.type(ResourceIds.host, host)
        // GreenMail listens without SSL.
        editor.click(ResourceIds.use_tls)
        more(editor)
        editor.back()
    }

    /** Once no scan runs, [subject] arrives and, six minutes on, the scan alarm fires as the system fires it. */
    fun deliverAtNextAlarm(subject: String) {
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        fun scanAlarm() = alarms.scheduledAlarms.singleOrNull { shadowOf(it.operation).savedIntent.action == AppConfig.scheduledScanAction }
        waitFor { scansHandedOut() && scanAlarm() != null }
        deliver(subject)
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6))
        alarms.fireAlarm(scanAlarm()!!)
    }

    /** Hands each start the app asked for to the one MailAppService, as the system would. */
    fun runStartedServices() {
        while (true) {
            val intent: Intent = shadowOf(app).nextStartedService ?: return
            if (intent.component?.className != MailAppService::class.java.name) continue
            val controller = service ?: Robolectric.buildService(MailAppService::class.java, intent).create()
            service = controller
            controller.get().onStartCommand(intent, 0, ++startId)
        }
    }

    fun waitFor(what: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30000
        while (!what()) {
            if (System.currentTimeMillis() > deadline) throw AssertionError("timed out")
            runStartedServices()
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    /** No account scan being handed out, so a new check is not turned away as a second one. */
    fun scansHandedOut() = Thread.getAllStackTraces().keys.none { it.name == "AccountManagerThread" }

    fun column(uri: Uri, name: String): List<String?> =
        app.contentResolver.query(uri, arrayOf(name), null, null, "_id")!!.use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList()
        }

    fun historySubjects() = column(AlertDatabase.historyTableUri, "subject")

    fun notificationRows() = column(AlertDatabase.notificationTableUri, "_id").size

    /** The mail alerts in the system tray, their group's summary left out. */
    fun trayAlerts(): List<Notification> =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
            .filter { it.group == "mail-app-messages" && it.flags and Notification.FLAG_GROUP_SUMMARY == 0 }

    fun trayTexts(): List<String> = trayAlerts().map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }
}
