package app.email.scan

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import app.alerts.AlertDatabase
import app.backup.AppConfig
import app.backup.FirstRun
import app.ews.EwsDriver
import com.pelvofen.mailapplib.service.mail.MailAppService
import crypto.CipherSeeds
import crypto.HexAesCipher
import ewsserver.EwsServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.util.Collections

/**
 * Exchange and Outlook accounts checked as the mail service checks them (a forced sync): an account
 * row as the editor stores it, the scan through AccountScanner and AccountThread, and the alerts.
 */
@RunWith(RobolectricTestRunner::class)
class ExchangeCheckTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val uncaught = Collections.synchronizedList(ArrayList<Throwable>())
    private val oldHandler = Thread.getDefaultUncaughtExceptionHandler()
    private var server: EwsServer? = null

    @Before
    fun setUp() {
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught.add(e) }
        FirstRun.ready(context)
    }

    @After
    fun tearDown() {
        server?.close()
        Thread.setDefaultUncaughtExceptionHandler(oldHandler)
        assertEquals(emptyList<Throwable>(), uncaught)
    }

    private fun enc(s: String) = HexAesCipher.encrypt(context, CipherSeeds.ACCOUNT, s)

    /** An account row with the columns AccountThread reads. */
    private fun addAccount(type: Int, serverType: Int, host: String, serviceUrl: String?, password: String, usePassword: Boolean) {
        val v = ContentValues()
        v.put("type", type)
        v.put("serverType", serverType)
        v.put("description", "Work")
        v.put("emailAddress", enc("me@example.com"))
        v.put("userName", enc("me"))
        v.put("password", enc(password))
        v.put("use_password", if (usePassword) 1 else 0)
        v.put("host", host)
        v.put("domain", "EXAMPLE")
        v.put("serviceUrl", serviceUrl)
        v.put("checkInterval", 15)
        v.put("primaryFolderName", "INBOX")
        context.contentResolver.insert(AlertDatabase.getAccountTableUri(), v)!!
    }

    private fun count(uri: Uri, where: String? = null) =
        context.contentResolver.query(uri, null, where, null, null)!!.use { it.count }

    private fun logged(text: String) = ShadowLog.getLogs().any { it.msg?.contains(text) == true }

    private fun waitFor(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30000
        while (!done()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private val service by lazy { Robolectric.buildService(MailAppService::class.java).create() }

    /** The forced sync the app's "check now" starts. */
    private fun check(startId: Int) {
        service.withIntent(Intent(AppConfig.actionForceSync)).startCommand(0, startId)
    }

    private fun exchange(password: String) {
        server = EwsServer("me", "s3cret", "me@example.com")
        addAccount(0, 3, "127.0.0.1", server!!.url, password, true)
    }

    @Test
    fun exchangeAccountAlertsNewMail() {
        exchange("s3cret")
        // The first check subscribes to the inbox; mail arriving after it comes as new-mail events.
        check(1)
        waitFor("the subscription") { count(AlertDatabase.getEwsStateUri()) == 1 }
        val ann = EwsServer.Mailbox("Ann Smith", "ann@example.com")
        server!!.deliver(ann, "Invoice for May", "Please find it attached.")
        server!!.deliver(ann, "Lunch on Friday", "Noon?", importance = "High")

        check(2)
        waitFor("two alerts") { count(AlertDatabase.notificationTableUri) == 2 && count(AlertDatabase.historyTableUri) == 2 }
        val subjects = context.contentResolver.query(AlertDatabase.notificationTableUri, null, null, null, "_id")!!.use { c ->
            generateSequence { if (c.moveToNext()) c else null }.map {
                HexAesCipher.decrypt(context, CipherSeeds.NOTIFICATION, it.getString(it.getColumnIndexOrThrow("data4")))
            }.toList()
        }
        assertEquals(listOf("Invoice for May", "Lunch on Friday"), subjects)
    }

    @Test
    fun wrongPasswordIsRefused() {
        exchange("wrong")
        check(1)
        waitFor("the check") { logged("Account setup invalid") }
        assertTrue(EwsDriver.getLastError()!!.contains("401"))
        assertEquals(0, count(AlertDatabase.getEwsStateUri()))
    }

    @Test
    fun outlookSignInFallsBackToPassword() {
        // Office 365 signing in with a token: MSAL has no identity server here, so the check goes on
        // with the stored password, and the server (loopback, nothing listening) is not reached.
        addAccount(8, 1, "127.0.0.1", null, "s3cret", false)
        check(1)
        waitFor("the check") { logged("Falling back to password authentication") && logged("disconnect event recorded") }
        assertTrue(logged("MSAL initialization failed") || logged("MSAL app or active account is null"))
    }
}
