/*
 * Opens the in-app composer twice with the same intent, each time setting only the subject and
 * pressing Send, and checks the server's sent list after each send. The account id comes from the
 * account table, where serverType 3 selects the Exchange row.
 */
package app.email.scan

import android.content.Intent
import android.widget.EditText
import app.alerts.AlertDatabase
import app.backup.ResourceIds
import com.pelvofen.mailapplib.activity.EmailComposeActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A mail written in the in-app composer for an Exchange account goes out through EWS. */
@RunWith(RobolectricTestRunner::class)
class ExchangeComposeTest : AccountCheck() {
    @Test
    fun composedMailGoesOutThroughEws() {
        addExchangeAccount("s3cret")
        // moveToFirst's result is not checked, so when no row matches, getInt throws instead of
        // giving an id.
        val accountId = context.contentResolver.query(AlertDatabase.getAccountTableUri(), arrayOf("_id"), "serverType=3", null, null)!!
            .use { it.moveToFirst(); it.getInt(0) }
        val intent = Intent(context, EmailComposeActivity::class.java)
            .putExtra("accountId", accountId).putExtra("to", arrayOf("ann@example.com"))
        val compose = Robolectric.buildActivity(EmailComposeActivity::class.java, intent).setup().get()
        compose.findViewById<EditText>(ResourceIds.edt_subject).setText("Invoice for May")
        shadowOf(compose).clickMenuItem(ResourceIds.menu_send)
        // The send is awaited by polling the server, not taken as done when the click returns.
        waitFor("the mail") { server!!.sent.isNotEmpty() }
        assertEquals("Invoice for May", server!!.sent.single().subject)
        assertEquals("ann@example.com", server!!.sent.single().to.single().address)

        // A subject in another script reaches the server as written.
        val second = Robolectric.buildActivity(EmailComposeActivity::class.java, intent).setup().get()
        second.findViewById<EditText>(ResourceIds.edt_subject).setText("Счёт за май")
        shadowOf(second).clickMenuItem(ResourceIds.menu_send)
        // The wait is for size 2 rather than for a non-empty list, because the first mail already
        // fills it.
        waitFor("the second mail") { server!!.sent.size == 2 }
        assertEquals("Счёт за май", server!!.sent[1].subject)
    }
}
