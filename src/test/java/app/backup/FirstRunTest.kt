/*
 * Checks the application's first-run setup after it has finished: the application class is
 * MailApplication, there is one profile and at least two alerts, and the setup flag and several
 * default preferences are written. It calls FirstRun.await rather than ready, so the licence
 * checker is left in place.
 */
package app.backup

import android.content.Context
import android.preference.PreferenceManager
import app.alerts.AlertDatabase
import com.pelvofen.mailapplib.MailApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The program's start: the manifest's application runs its first-run setup. */
@RunWith(RobolectricTestRunner::class)
class FirstRunTest {
    private fun count(ctx: Context, uri: android.net.Uri): Int =
        ctx.contentResolver.query(uri, null, null, null, null)!!.use { it.count }

    @Test
    fun firstStartWritesTheDefaultsAndTheDefaultProfile() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is MailApplication)
        FirstRun.await(app)
        assertEquals(1, count(app, AlertDatabase.profileTableUri))
        assertTrue(count(app, AlertDatabase.alertTableUri) >= 2)
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        assertTrue(prefs.getBoolean("setup", false))
        // A missing key would fall back to 0 here and to null below, so each default must actually
        // have been written.
        assertEquals(22, prefs.getInt("do_not_disturb_start_hour", 0))
        assertEquals(app.getString(StringIds.canned_reply_name1), prefs.getString("accessory_action1_name", null))
        assertEquals("[2,9,3,6,11]", prefs.getString("popup_overflow_commands", null))
    }
}
