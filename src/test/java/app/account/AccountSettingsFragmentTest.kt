package app.account

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.DatabaseUtils
import android.os.Bundle
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import androidx.fragment.app.DialogFragment
import app.alerts.AlertDatabase
import app.backup.ResourceIds
import com.pelvofen.mailapplib.activity.AccountEditActivity
import crypto.CipherSeeds
import crypto.HexAesCipher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import app.backup.FirstRun
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The account editor as AccountEditActivity runs it: the extras AccountTypeFragment passes, the
 * rows filled through their dialogs, Back, then the account row AccountThread reads.
 */
@RunWith(RobolectricTestRunner::class)
class AccountSettingsFragmentTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun awaitFirstRunSetup() = FirstRun.ready(context)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun open(extras: Bundle): AccountEditActivity {
        val intent = Intent(context, AccountEditActivity::class.java).putExtras(extras)
        val activity = Robolectric.buildActivity(AccountEditActivity::class.java, intent).setup().get()
        idle()
        return activity
    }

    private fun fragment(activity: AccountEditActivity) =
        activity.supportFragmentManager.findFragmentByTag("accountFragment") as AccountSettingsFragment

    private fun clickRow(activity: AccountEditActivity, rowId: Int) {
        val list: ListView = fragment(activity).listView
        val adapter = list.adapter
        for (i in 0 until adapter.count) {
            val row = adapter.getView(i, null, list)
            if (row.id == rowId) {
                list.performItemClick(row, i, adapter.getItemId(i))
                idle()
                return
            }
        }
        throw AssertionError("no row $rowId")
    }

    private fun type(activity: AccountEditActivity, rowId: Int, text: String) {
        clickRow(activity, rowId)
        val dialog = activity.supportFragmentManager.findFragmentByTag("account_text_$rowId") as DialogFragment
        val root = dialog.requireView()
        root.findViewById<EditText>(ResourceIds.edt).setText(text)
        root.findViewById<Button>(ResourceIds.btn_ok).performClick()
        idle()
    }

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

    private fun decrypt(hex: String): String = HexAesCipher.decrypt(context, CipherSeeds.ACCOUNT, hex)

    @Test
    fun newImapAccountIsSavedOnBack() {
        // "Other" account, IMAP picked in the host-type dialog.
        val extras = Bundle()
        extras.putInt("type", 7)
        extras.putInt("server_type", 1)
        val activity = open(extras)

        type(activity, ResourceIds.email_address, "me@example.com")
        type(activity, ResourceIds.password, "s3cret")
        type(activity, ResourceIds.host, "imap.example.com")
        type(activity, ResourceIds.smtp_host, "smtp.example.com")
        type(activity, ResourceIds.smtp_port, "465")
        type(activity, ResourceIds.archive_folder, "Archive")
        type(activity, ResourceIds.spam_folder, "Junk")
        // Push is the first interval an IMAP account is offered.
        clickRow(activity, ResourceIds.check_interval)
        val intervals = activity.supportFragmentManager.findFragmentByTag("check_interval_dialog") as DialogFragment
        val lst = intervals.requireView().findViewById<ListView>(ResourceIds.lst)
        lst.performItemClick(lst.adapter.getView(0, null, lst), 0, 0)
        idle()
        assertTrue(shadowOf(activity).clickMenuItem(ResourceIds.menu_accept_all_certificates2))

        activity.onBackPressed()
        idle()
        assertTrue(activity.isFinishing)

        val rows = accountRows()
        assertEquals(1, rows.size)
        val account = rows[0]
        // The columns AccountThread reads, the non-null ones with !!.
        assertEquals("me@example.com", account.getAsString("description"))
        assertEquals("me@example.com", decrypt(account.getAsString("userName")))
        assertEquals("s3cret", decrypt(account.getAsString("password")))
        assertEquals("me@example.com", decrypt(account.getAsString("emailAddress")))
        assertEquals(7, account.getAsInteger("type"))
        assertEquals("imap.example.com", account.getAsString("host"))
        assertEquals("", account.getAsString("domain"))
        assertEquals("smtp.example.com", account.getAsString("smtp_host"))
        assertEquals("465", account.getAsString("smtp_port"))
        assertEquals("Archive", account.getAsString("archiveFolderName"))
        assertEquals("Junk", account.getAsString("spamFolderName"))
        assertEquals(1, account.getAsInteger("serverType"))
        assertEquals(-1, account.getAsInteger("checkInterval"))
        assertEquals(1, account.getAsInteger("use_tls"))
        assertEquals(0, account.getAsInteger(AlertDatabase.AccountColumns.accountTag))
        assertEquals(1, account.getAsInteger("accept_all_certs2"))
        assertEquals(0, account.getAsInteger("disable_auth_plain"))
        assertEquals(0, account.getAsInteger("disable_auth_ntlm"))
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
            assertEquals(account.getAsLong("primaryFolderId"), c.getLong(c.getColumnIndexOrThrow("_id")))
        }
    }

    @Test
    fun storedAccountIsEditedInPlace() {
        val extras = Bundle()
        extras.putInt("type", 7)
        extras.putInt("server_type", 1)
        val first = open(extras)
        type(first, ResourceIds.user_name, "me")
        type(first, ResourceIds.password, "s3cret")
        type(first, ResourceIds.host, "imap.example.com")
        first.onBackPressed()
        idle()
        val id = accountRows()[0].getAsInteger("_id")

        // As AccountFragment opens it.
        val edit = Bundle()
        edit.putInt("account_id", id)
        val activity = open(edit)
        type(activity, ResourceIds.host, "mail.example.com")
        activity.onBackPressed()
        idle()

        val rows = accountRows()
        assertEquals(1, rows.size)
        assertEquals("mail.example.com", rows[0].getAsString("host"))
        assertEquals("me", decrypt(rows[0].getAsString("userName")))
        assertEquals("s3cret", decrypt(rows[0].getAsString("password")))
    }

    @Test
    fun exchangeAccountIsSavedAsTheDriverReadsIt() {
        val extras = Bundle()
        extras.putInt("type", 7)
        extras.putInt("server_type", 3)
        val activity = open(extras)
        type(activity, ResourceIds.user_name, "me")
        type(activity, ResourceIds.password, "s3cret")
        type(activity, ResourceIds.service_url, "https://mail.example.com/EWS/Exchange.asmx")
        activity.onBackPressed()
        idle()

        val account = accountRows()[0]
        assertEquals(3, account.getAsInteger("serverType"))
        assertEquals("https://mail.example.com/EWS/Exchange.asmx", account.getAsString("serviceUrl"))
        assertEquals("mail.example.com", account.getAsString("host"))
        assertEquals("", account.getAsString("domain"))
    }
}
