/*
 * Robolectric tests that drive the account editor through AccountEditor, then read the account
 * table back through the content resolver and check the stored columns. Encrypted columns are
 * decrypted with the ACCOUNT seed before comparing. The tests cover an IMAP account created from
 * scratch, a stored account edited in place, and an Exchange account whose host is taken from its
 * service URL. A last test starts a local GreenMail SMTP server and waits for the editor's
 * connection check to report success.
 */
package app.account

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.os.Bundle
import android.os.Looper
import app.alerts.AlertDatabase
import app.backup.ResourceIds
import app.backup.StringIds
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup
import crypto.CipherSeeds
import crypto.HexAesCipher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import app.backup.FirstRun
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The account editor as AccountEditActivity runs it: the extras AccountTypeFragment passes, the
 * rows filled through their dialogs, Back, then the account row AccountThread reads.
 */
@RunWith(RobolectricTestRunner::class)
class AccountSettingsFragmentTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /** The editor reads no first-run data, so only the licence check is taken away. */
    @Before
    fun behindLicence() = FirstRun.behindLicence()

    /**
     * Copies every row of the account table into ContentValues, so assertions see the columns
     * exactly as they were stored.
     */
    private fun accountRows(): List<ContentValues> =
        context.contentResolver.query(AlertDatabase.getAccountTableUri(), null, null, null, null)!!.use { c ->
            val rows = ArrayList<ContentValues>()
            while (c.moveToNext()) {
                val values = ContentValues()
                DatabaseUtils.cursorRowToContentValues(c, values)
                rows.add(values)
            }
            rows
        }

    /**
     * userName, password and emailAddress are stored as hex ciphertext, and only decrypting with
     * CipherSeeds.ACCOUNT gives the typed text back.
     */
    private fun decrypt(hex: String): String = HexAesCipher.decrypt(context, CipherSeeds.ACCOUNT, hex)

    @Test
    fun newImapAccountIsSavedOnBack() {
        // "Other" account, IMAP picked in the host-type dialog.
        val editor = AccountEditor.newAccount(7, 1)
        editor.type(ResourceIds.email_address, "me@example.com")
        editor.type(ResourceIds.password, "s3cret")
        editor.type(ResourceIds.host, "imap.example.com")
        editor.type(ResourceIds.smtp_host, "smtp.example.com")
        editor.type(ResourceIds.smtp_port, "465")
        editor.type(ResourceIds.archive_folder, "Archive")
        editor.type(ResourceIds.spam_folder, "Junk")
        // Push is the first interval an IMAP account is offered.
        editor.pickInterval(0)
        // clickMenuItem returns true only when the activity handled the item; this is what sets
        // accept_all_certs2 to 1 below.
        assertTrue(shadowOf(editor.activity).clickMenuItem(ResourceIds.menu_accept_all_certificates2))

        editor.back()
        assertTrue(editor.activity.isFinishing)

        val rows = accountRows()
        // Exactly one row means Back saved the new account once and did not insert it twice.
        assertEquals(1, rows.size)
        val account = rows[0]
        // The columns AccountThread reads, the non-null ones with !!.
        assertEquals("me@example.com", account.getAsString("description"))
        assertEquals("me@example.com", decrypt(account.getAsString("userName")))
        assertEquals("s3cret", decrypt(account.getAsString("password")))
        assertEquals("me@example.com", decrypt(account.getAsString("emailAddress")))
        assertEquals(7, account.getAsInteger("type"))
        assertEquals("imap.example.com", account.getAsString("host"))
        // No domain was typed, so it is stored as an empty string rather than null.
        assertEquals("", account.getAsString("domain"))
        assertEquals("smtp.example.com", account.getAsString("smtp_host"))
        assertEquals("465", account.getAsString("smtp_port"))
        assertEquals("Archive", account.getAsString("archiveFolderName"))
        assertEquals("Junk", account.getAsString("spamFolderName"))
        assertEquals(1, account.getAsInteger("serverType"))
        // Position 0 of the interval dialog, push, is stored as checkInterval -1.
        assertEquals(-1, account.getAsInteger("checkInterval"))
        // use_tls is 1 although its row was never tapped.
        assertEquals(1, account.getAsInteger("use_tls"))
        assertEquals(0, account.getAsInteger(AlertDatabase.AccountColumns.accountTag))
        assertEquals(1, account.getAsInteger("accept_all_certs2"))
        assertEquals(0, account.getAsInteger("disable_auth_plain"))
        assertEquals(0, account.getAsInteger("disable_auth_ntlm"))
        // The primary folder is INBOX without any folder being typed for it.
        assertEquals("INBOX", account.getAsString("primaryFolderName"))
        assertEquals(-1, account.getAsInteger("wakelock"))
        assertEquals(1, account.getAsInteger("use_password"))
        assertEquals(0, account.getAsInteger("hidden"))
        assertEquals(1, AlertDatabase.AccountQueries.countAccounts(context))

        // The folder AccountThread scans (account_id=? AND scanned=1) is the primary one.
        val id = account.getAsString("_id")
        context.contentResolver.query(
            AlertDatabase.getFolderTableUri(), null, "account_id=? AND scanned=1", arrayOf(id), null
        )!!.use { c ->
            assertEquals(1, c.count)
            c.moveToFirst()
            assertEquals("INBOX", c.getString(c.getColumnIndexOrThrow("name")))
            // The account's primaryFolderId points at the one scanned folder row, so both tables
            // agree on the primary folder.
            assertEquals(account.getAsLong("primaryFolderId"), c.getLong(c.getColumnIndexOrThrow("_id")))
        }
    }

    @Test
    fun storedAccountIsEditedInPlace() {
        val first = AccountEditor.newAccount(7, 1)
        first.type(ResourceIds.user_name, "me")
        first.type(ResourceIds.password, "s3cret")
        first.type(ResourceIds.host, "imap.example.com")
        first.back()
        val id = accountRows()[0].getAsInteger("_id")

        // As AccountFragment opens it.
        val editor = AccountEditor(Bundle().apply { putInt("account_id", id) })
        editor.type(ResourceIds.host, "mail.example.com")
        editor.back()

        val rows = accountRows()
        // Still one row: saving an edited account updates it instead of adding another.
        assertEquals(1, rows.size)
        assertEquals("mail.example.com", rows[0].getAsString("host"))
        // Fields not touched in the second session keep their stored values and still decrypt to
        // what was first typed.
        assertEquals("me", decrypt(rows[0].getAsString("userName")))
        assertEquals("s3cret", decrypt(rows[0].getAsString("password")))
    }

    @Test
    fun exchangeAccountIsSavedAsTheDriverReadsIt() {
        val editor = AccountEditor.newAccount(7, 3)
        editor.type(ResourceIds.user_name, "me")
        editor.type(ResourceIds.password, "s3cret")
        editor.type(ResourceIds.service_url, "https://mail.example.com/EWS/Exchange.asmx")
        editor.back()

        val account = accountRows()[0]
        assertEquals(3, account.getAsInteger("serverType"))
        assertEquals("https://mail.example.com/EWS/Exchange.asmx", account.getAsString("serviceUrl"))
        assertEquals("mail.example.com", account.getAsString("host"))
        assertEquals("", account.getAsString("domain"))
    }

    @Test
    fun smtpConnectionIsChecked() {
        val smtp = GreenMail(ServerSetup(3025, "127.0.0.23", "smtp"))
        smtp.start()
        try {
            smtp.setUser("me@example.com", "me@example.com", "s3cret")
            val editor = AccountEditor.newAccount(7, 1)
            editor.type(ResourceIds.email_address, "me@example.com")
            editor.type(ResourceIds.password, "s3cret")
            // use_tls is tapped once before the editor is pointed at the plain SMTP server.
            editor.click(ResourceIds.use_tls)
            editor.type(ResourceIds.smtp_host, "127.0.0.23")
            editor.type(ResourceIds.smtp_port, "3025")
            editor.click(ResourceIds.check_smtp_connection)
            // The progress dialog stays until the sign-in ends, then the answer replaces it.
            val progress = ShadowAlertDialog.getLatestAlertDialog()
            // The sign-in runs off the main thread, so the loop sleeps 50 ms and idles the main
            // looper each round until the progress dialog closes, giving up after 10 seconds
            // (about 200 rounds).
            val deadline = System.currentTimeMillis() + 10000
            while (progress.isShowing && System.currentTimeMillis() < deadline) {
                Thread.sleep(50)
                shadowOf(Looper.getMainLooper()).idle()
            }
            // If the deadline passed first, the latest dialog is still the progress dialog and the
            // title check fails.
            val answer = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
            assertEquals(context.getString(StringIds.check_smtp_connection_success_title), answer.title)
        } finally {
            // The server is stopped even when an assertion fails, so port 3025 is freed for later
            // runs.
            smtp.stop()
        }
    }
}
