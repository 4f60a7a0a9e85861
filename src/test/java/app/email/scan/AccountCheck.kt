package app.email.scan

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import app.alerts.AlertDatabase
import app.backup.AppConfig
import app.backup.FirstRun
import com.pelvofen.mailapplib.service.mail.MailAppService
import crypto.CipherSeeds
import crypto.HexAesCipher
import ewsserver.EwsServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.util.Collections

/**
 * An account checked as the mail service checks it (a forced sync): an account row as the editor
 * stores it, the scan through AccountScanner and AccountThread. Each test class runs one check in a
 * fresh process (the app's first-run setup runs once per process), and no thread may end in an
 * uncaught exception.
 */
abstract class AccountCheck {
    protected val context: Context = RuntimeEnvironment.getApplication()
    private val uncaught = Collections.synchronizedList(ArrayList<Throwable>())
    private val oldHandler = Thread.getDefaultUncaughtExceptionHandler()
    protected var server: EwsServer? = null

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
    protected fun addAccount(type: Int, serverType: Int, host: String, serviceUrl: String?, password: String, usePassword: Boolean) {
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

    /** An Exchange account whose service URL is the stand-in EWS server (loopback), for user "me". */
    protected fun addExchangeAccount(password: String) {
        server = EwsServer("me", "s3cret", "me@example.com")
        addAccount(0, 3, "127.0.0.1", server!!.url, password, true)
    }

    protected fun count(uri: Uri) = context.contentResolver.query(uri, null, null, null, null)!!.use { it.count }

    protected fun logged(text: String) = ShadowLog.getLogs().any { it.msg?.contains(text) == true }

    protected fun waitFor(what: String, done: () -> Boolean) {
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
    protected fun check(startId: Int) {
        service.withIntent(Intent(AppConfig.actionForceSync)).startCommand(0, startId)
    }
}
