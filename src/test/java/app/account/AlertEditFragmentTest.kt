/*
 * Drives the alert editor in Robolectric the way the profile settings screen launches it, and
 * checks both what it shows and what saving writes. The test copies the default mail alert's
 * columns into the four intent extras, starts AlertEditActivity and idles the main looper until
 * the fragment's list is loaded. It edits rows by clicking list items and dialog buttons, saves
 * through the menu item, then reads the stored values back through the content resolver. The
 * second half reuses the same intent with a newly inserted alert.
 */
package app.account

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import app.alerts.AlertDatabase
import app.backup.ResourceIds
import app.backup.StringIds
import app.backup.ViewIds
import androidx.fragment.app.FragmentActivity
import com.pelvofen.mailapplib.activity.AlertEditActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import app.backup.FirstRun
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The alert editor opened as ProfileSettingsFragment.openAlertEditor opens it, on the default e-mail alert. */
@RunWith(RobolectricTestRunner::class)
class AlertEditFragmentTest {
    /**
     * Robolectric's application object; its content resolver reaches the app's provider, so reads
     * here see what the editor saved.
     */
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Runs before the test so the first-run rows already exist and are not written in the middle
     * of it; FirstRun.ready also clears the licence checker before waiting.
     */
    @Before
    fun awaitFirstRunSetup() = FirstRun.ready(context)

    /**
     * Returns the column as a string, so integer columns are compared against "0" or "1" below.
     */
    private fun column(id: String, name: String): String? =
        context.contentResolver.query(AlertDatabase.alertTableUri, arrayOf(name), "_id=?", arrayOf(id), null)!!.use {
            it.moveToFirst()
            it.getString(0)
        }

    /** Runs the main looper until the loader has delivered the alert row and the list is built. */
    private fun waitForList(fragment: AlertEditFragment): ListView {
        // Polls up to 200 times with a 10 ms sleep because the row arrives asynchronously; each
        // pass idles the main looper to run what was posted, then checks whether the adapter has
        // been set.
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (fragment.listAdapter != null) return fragment.listView
            Thread.sleep(10)
        }
        throw AssertionError("the alert row was never loaded")
    }

    /** Position of the row with that id in the list (headers included). */
    private fun positionOf(list: ListView, id: Int): Pair<View, Int> {
        val adapter = list.adapter
        for (p in 0 until adapter.count) {
            // Asks the adapter for each row with no view to reuse; rows are told apart only by the
            // id of the returned root view.
            val view = adapter.getView(p, null, list)
            if (view.id == id) return view to p
        }
        throw AssertionError("no row $id")
    }

    /** Clicks [button] in the dialog shown under [tag], typing [text] first when given. */
    private fun clickInDialog(activity: FragmentActivity, tag: String, button: Int, text: String? = null) {
        // requireView throws if the dialog has no view yet, so the caller must idle the looper
        // after the click that opens the dialog.
        val view = activity.supportFragmentManager.findFragmentByTag(tag)!!.requireView()
        if (text != null) view.findViewById<EditText>(ResourceIds.edt).setText(text)
        view.findViewById<Button>(button).performClick()
        // Idling applies the click's results before the next step looks at the list or the
        // database.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun showsTheDefaultAlertAndStoresAChangedRow() {
        val extras = Bundle()
        context.contentResolver.query(
            AlertDatabase.alertTableUri, null, "profile_id=1 AND messageType=0 AND type=1", null, null
        )!!.use { c ->
            c.moveToFirst()
            // The same four extras, from the same columns, as ProfileSettingsFragment.openAlertEditor.
            extras.putInt("alert_id", c.getInt(c.getColumnIndexOrThrow("_id")))
            extras.putInt("profile_id", c.getInt(c.getColumnIndexOrThrow("profile_id")))
            extras.putInt("is_default_alert", c.getInt(c.getColumnIndexOrThrow("type")))
            extras.putInt("alert_type", c.getInt(c.getColumnIndexOrThrow("messageType")))
        }
        // The alert's _id as a string, the form the column helper's selection argument takes.
        val alertId = extras.getInt("alert_id").toString()
        val intent = Intent(context, AlertEditActivity::class.java).putExtras(extras)
        val activity = Robolectric.buildActivity(AlertEditActivity::class.java, intent).setup().get()
        val fragment = activity.supportFragmentManager.findFragmentByTag("alertEditFragment") as AlertEditFragment
        val list = waitForList(fragment)

        // It shows the alert: its state, its sound, and no name row (the default alert keeps its name).
        val (state, _) = positionOf(list, ResourceIds.enabled)
        // The state row's preview text must equal the state_enabled string.
        assertEquals(context.getString(StringIds.state_enabled), state.findViewById<TextView>(ResourceIds.txt_preview).text.toString())
        val (sound, _) = positionOf(list, ResourceIds.sound)
        // The sound row's second text shows the alert row's displayName column.
        assertEquals(column(alertId, "displayName"), sound.findViewById<TextView>(ResourceIds.txt2).text.toString())
        assertNotNull(positionOf(list, ResourceIds.alert_priority_downtime))

        // Tapping "repeat alert" ticks it; saving writes repeat=1 into the alert row.
        assertEquals("0", column(alertId, "repeat"))
        val (repeat, position) = positionOf(list, ResourceIds.repeat_alert)
        // The click position has the list's header count added, the same offset used for every
        // click in this test.
        list.performItemClick(repeat, position + list.headerViewsCount, 0)
        assertEquals(true, repeat.findViewById<CompoundButton>(ResourceIds.chk).isChecked)
        // Saving is triggered through the activity's menu item; the idle that follows lets the
        // write and the finish run.
        shadowOf(activity).clickMenuItem(ResourceIds.menu_save)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("1", column(alertId, "repeat"))
        // The default alert keeps the default_alert string as its name, since the editor shows it
        // no name row.
        assertEquals(context.getString(StringIds.default_alert), column(alertId, "name"))
        assertEquals(true, activity.isFinishing)

        // On an alert of one's own, a trigger begun and confirmed empty makes none, and the sender
        // replacement typed next is the alert's.
        val mineId = AlertDatabase.DefaultAlerts.insertAlert(context, 1, 5, "Mine", 2, 0)!!.lastPathSegment!!
        extras.putInt("alert_id", mineId.toInt())
        extras.putInt("is_default_alert", 0)
        // Intent(intent) copies the first launch's intent, and putExtras overwrites alert_id and
        // is_default_alert while keeping profile_id and alert_type.
        val mine = Robolectric.buildActivity(AlertEditActivity::class.java, Intent(intent).putExtras(extras)).setup().get()
        val mineList = waitForList(mine.supportFragmentManager.findFragmentByTag("alertEditFragment") as AlertEditFragment)
        val (add, addAt) = positionOf(mineList, ViewIds.add_trigger)
        mineList.performItemClick(add, addAt + mineList.headerViewsCount, 0)
        shadowOf(Looper.getMainLooper()).idle()
        // The sender button in the trigger dialog leads to the value dialog under
        // trigger_value_tag.
        clickInDialog(mine, "trigger_dialog_tag", ResourceIds.btn_sender)
        // OK is pressed with nothing typed; the last assertion shows that no trigger row was
        // stored for it.
        clickInDialog(mine, "trigger_value_tag", ResourceIds.btn_ok)
        val (sender, senderAt) = positionOf(mineList, ResourceIds.sender_replacement)
        mineList.performItemClick(sender, senderAt + mineList.headerViewsCount, 0)
        shadowOf(Looper.getMainLooper()).idle()
        // "Boss" is typed into the text dialog's edit field before OK.
        clickInDialog(mine, "text_tag", ResourceIds.btn_ok, "Boss")
        shadowOf(mine).clickMenuItem(ResourceIds.menu_save)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Boss", column(mineId, "sender_replacement"))
        assertEquals(0, context.contentResolver.query(AlertDatabase.triggerTableUri, null, "alert_id=?", arrayOf(mineId), null)!!.use { it.count })
    }
}
