/*
 * Exercises the transfer screen end to end: it selects the alert-data row, exports, changes a row,
 * and imports the exported file back. Export and import run on their own thread, so waitFor idles
 * the main looper until a condition holds. The export is checked through the chooser intent it
 * starts, and the import through its result dialog and the alert table. The import must undo the
 * volume change, which shows that the file held the row as it was before the change.
 */
package app.account

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import app.alerts.AlertDatabase
import app.backup.AppConfig
import app.backup.FirstRun
import app.backup.ResourceIds
import app.backup.StringIds
import com.pelvofen.mailapplib.activity.TransferActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Settings > Transfer settings and data: export the alerts (the file is offered to
 * share through the FileProvider), change one, and import the file back as a file picker returns it. */
@RunWith(RobolectricTestRunner::class)
class TransferFragmentTest {
    private val app = RuntimeEnvironment.getApplication()
    private val resolver = app.contentResolver
    /**
     * Selects the default mail alert: messageType 0 with type 1, as among the first-run defaults.
     */
    private val defaultMailAlert = "messageType=0 AND type=1"

    private fun count(where: String): Int =
        resolver.query(AlertDatabase.alertTableUri, null, where, null, null)!!.use { it.count }

    /** Runs the main looper while the screen's task works on its own thread. */
    private fun waitFor(what: () -> Boolean) {
        // The deadline is 20 s; the final assertTrue evaluates the condition again, so a timeout
        // fails the test instead of returning quietly.
        val deadline = System.currentTimeMillis() + 20000
        while (System.currentTimeMillis() < deadline && !what()) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(what())
    }

    @Test
    fun exportedAlertsAreSharedAndImportedBack() {
        FirstRun.ready(app)
        val activity = Robolectric.buildActivity(TransferActivity::class.java).setup().get()
        val fragment = activity.supportFragmentManager.findFragmentByTag("transferFragment") as TransferFragment
        val list = fragment.listView
        // Finds the adapter position of the row whose view id is alert_data; it is clicked before
        // exporting.
        val position = (0 until list.adapter.count).first { list.adapter.getView(it, null, list).id == ResourceIds.alert_data }
        list.performItemClick(list.adapter.getView(position, null, list), position, 0)

        activity.findViewById<View>(ResourceIds.btn_export).performClick()
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        // The started activity carries another intent in EXTRA_INTENT, which is how a chooser
        // wraps a send intent; the shared file Uri is in that intent's EXTRA_STREAM.
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val shared = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.pelvofen.mailapplib.fileprovider", shared.authority)
        // The expected file sits in the external files directory under AppConfig.exportFileName;
        // only its name is compared with the Uri's last segment.
        val file = File(app.getExternalFilesDir(null), AppConfig.exportFileName)
        assertEquals(file.name, shared.lastPathSegment)

        // Changes volume after the export, so the import has something to undo.
        resolver.update(AlertDatabase.alertTableUri, ContentValues().apply { put("volume", 7) }, defaultMailAlert, null)
        activity.findViewById<View>(ResourceIds.btn_import).performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        // Delivers the picker's result directly, with the exported file's Uri as its data.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))

        // The import's progress dialog gives way to its result.
        waitFor { ShadowDialog.getLatestDialog().let { it !is ProgressDialog && it.isShowing } }
        val result = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(StringIds.import_success_title), shadowOf(result).title.toString())
        // Exactly one default mail alert remains and none has volume 7, so the import replaced the
        // row instead of adding a copy.
        assertEquals(1, count(defaultMailAlert))
        assertEquals(0, count("$defaultMailAlert AND volume=7"))
        result.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }
}
