package com.pelvofen.mailapplib.activity

import android.Manifest
import android.app.AlertDialog
import android.content.ContentValues
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.widget.CompoundButton
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.ListFragment
import androidx.viewpager.widget.ViewPager
import app.account.HistoryFragment
import app.account.ProfileSettingsFragment
import app.account.SettingsFragment
import app.alerts.AlertDatabase
import app.backup.FirstRun
import app.backup.ResourceIds
import app.ui.adapters.RowTag
import com.pelvofen.mailapplib.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The launcher as a user meets it: the start-up prompts, then the three tabs and what they act on. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val resolver = app.contentResolver
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    /**
     * A device creates the app's content providers on the main thread when the process starts;
     * Robolectric creates one on first use, which would otherwise be a loader's worker thread.
     */
    @Before
    fun providerOnTheMainThread() {
        count(AlertDatabase.profileTableUri)
    }

    private fun count(uri: Uri, where: String? = null, args: Array<String>? = null): Int =
        resolver.query(uri, null, where, args, null)!!.use { it.count }

    /** Runs the main looper, moving the clock for layout frames, while loaders work on their threads. */
    private fun waitFor(what: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20000
        while (System.currentTimeMillis() < deadline && !what()) step()
    }

    private fun settle() = repeat(10) { step() }

    private fun step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
    }

    /** Answers the alert dialog on top, after checking by its title that it is the expected one. */
    private fun answer(title: Int, button: Int) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(app.getString(title), shadowOf(dialog).title.toString())
        dialog.getButton(button).performClick()
        settle()
    }

    /**
     * Starts the launcher and answers its start-up prompts as a user does: the system's permission
     * prompt, where notifications are allowed (the screen pauses behind it, which also closes the
     * licence progress dialog), the exact-alarm note shown on return (Cancel), the welcome pager
     * (closed with the X of its shown page) and, as no mail account exists yet, the offer to add
     * one (No).
     */
    private fun launch(): MainActivity {
        FirstRun.behindLicence()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val activity = controller.get()
        // The default profile and its alerts come from the first-run setup, or from the
        // initialisation the screen posts when setup already ran in this process.
        waitFor { count(AlertDatabase.profileTableUri) > 0 && count(AlertDatabase.alertTableUri) >= 2 }

        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        controller.pause()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        controller.resume()
        settle()
        answer(R.string.exact_alarm_dialog_title, DialogInterface.BUTTON_NEGATIVE)

        val welcome = activity.fragmentManager.findFragmentByTag("dialog_welcome_tag") as android.app.DialogFragment
        val pages = welcome.dialog.findViewById<ViewPager>(R.id.pgr)
        val shownPage = (0 until pages.childCount).map { pages.getChildAt(it) }.single { it.left == pages.scrollX }
        shownPage.findViewById<View>(R.id.imb_x).performClick()
        settle()
        answer(R.string.no_accounts_title, DialogInterface.BUTTON_NEGATIVE)
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
        return activity
    }

    private inline fun <reified F : ListFragment> fragment(activity: MainActivity): F =
        activity.supportFragmentManager.fragments.filterIsInstance<F>().single()

    /**
     * Taps a tab of the action bar. A Recent or Profiles page that was already built beside the
     * shown one greets with a hint when it comes into view; the user closes it with its X.
     */
    private fun openTab(activity: MainActivity, index: Int) {
        activity.supportActionBar!!.getTabAt(index).select()
        settle()
        val hint = activity.supportFragmentManager.findFragmentByTag("dialog_tag_hint") as DialogFragment?
        if (hint?.dialog?.isShowing == true) {
            hint.requireDialog().findViewById<View>(R.id.imb_x).performClick()
            settle()
        }
    }

    /** The list's rows as its adapter builds them, position by position. */
    private fun rows(list: ListView): List<View> =
        (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }

    private fun text(row: View, id: Int): String? = row.findViewById<TextView>(id)?.text?.toString()

    /** The on-screen row at a list position, scrolled into view. */
    private fun shown(list: ListView, position: Int): View {
        list.setSelection(position)
        settle()
        return list.getChildAt(position - list.firstVisiblePosition)
    }

    private fun tap(list: ListView, position: Int) {
        list.performItemClick(shown(list, position), position, list.adapter.getItemId(position))
        settle()
    }

    private fun insert(uri: Uri, vararg pairs: Pair<String, Any>): Int {
        val values = ContentValues()
        for ((k, v) in pairs) when (v) {
            is String -> values.put(k, v)
            is Long -> values.put(k, v)
        }
        return resolver.insert(uri, values)!!.lastPathSegment!!.toInt()
    }

    private fun history(subject: String): Int = insert(AlertDatabase.historyTableUri,
        "profile" to "Default", "alert_name" to "Boss", "sender" to "boss@example.com",
        "subject" to subject, "date" to System.currentTimeMillis())

    private fun profileNames(list: ListView): List<String?> =
        rows(list).filter { (it.tag as? RowTag)?.let { t -> t.accountId == ResourceIds.profile && t.flags == 0 } == true }
            .map { text(it, R.id.txt) }

    @Test
    fun theTabsListWhatTheDatabaseHolds() {
        val activity = launch()
        insert(AlertDatabase.getAccountTableUri(), "description" to "Work mail", "host" to "imap.example.com")
        history("Quarterly report")
        insert(AlertDatabase.profileTableUri, "name" to "Travel")

        val settings = fragment<SettingsFragment>(activity).listView
        val accounts = { rows(settings).mapNotNull { text(it, R.id.txt_account_name) } }
        waitFor { accounts().isNotEmpty() }
        assertEquals(listOf("Work mail"), accounts())

        openTab(activity, 1)
        val recent = fragment<HistoryFragment>(activity).listView
        val entries = { rows(recent).filter { text(it, R.id.txt_subject) != null } }
        waitFor { entries().isNotEmpty() }
        val entry = entries().single()
        assertEquals("Quarterly report", text(entry, R.id.txt_subject))
        assertEquals("boss@example.com", text(entry, R.id.txt_sender))
        assertEquals("Default: Boss", text(entry, R.id.txt_profile))
        assertEquals(View.VISIBLE, recent.visibility)

        openTab(activity, 2)
        val profiles = fragment<ProfileSettingsFragment>(activity).listView
        waitFor { profileNames(profiles).size == 2 }
        assertEquals(listOf("Profile: Default", "Profile: Travel"), profileNames(profiles))
    }

    @Test
    fun aSettingsToggleIsStored() {
        val activity = launch()
        val list = fragment<SettingsFragment>(activity).listView
        val position = rows(list).indexOfFirst { it.id == ResourceIds.alerts_enabled }
        val check = shown(list, position).findViewById<CompoundButton>(R.id.chk)
        // Alerts are on unless stored off.
        assertTrue(check.isChecked)

        tap(list, position)

        assertFalse(prefs.getBoolean("alerts_enabled", true))
        assertFalse(check.isChecked)

        tap(list, position)

        assertTrue(prefs.getBoolean("alerts_enabled", false))
        assertTrue(check.isChecked)
    }

    @Test
    fun aPickedProfileBecomesTheActiveOne() {
        val activity = launch()
        val travel = insert(AlertDatabase.profileTableUri, "name" to "Travel")
        assertEquals(1, prefs.getInt("active_profile_id", -1))
        openTab(activity, 2)
        val list = fragment<ProfileSettingsFragment>(activity).listView
        val travelRow = { rows(list).indexOfFirst { it.tag is RowTag && text(it, R.id.txt) == "Profile: Travel" } }
        waitFor { travelRow() >= 0 }

        tap(list, travelRow())

        assertEquals(travel, prefs.getInt("active_profile_id", -1))
        assertTrue(shown(list, travelRow()).findViewById<RadioButton>(R.id.rbn).isChecked)
    }

    @Test
    fun aSelectedHistoryEntryIsDeleted() {
        val activity = launch()
        val kept = history("Lunch")
        val doomed = history("Spam offer")
        openTab(activity, 1)
        val list = fragment<HistoryFragment>(activity).listView
        val rowOf = { subject: String -> rows(list).indexOfFirst { text(it, R.id.txt_subject) == subject } }
        waitFor { rowOf("Spam offer") >= 0 && rowOf("Lunch") >= 0 }

        // A long press selects the entry and opens the selection's action mode; its Delete acts.
        val position = rowOf("Spam offer")
        assertTrue(list.onItemLongClickListener.onItemLongClick(list, shown(list, position), position,
            list.adapter.getItemId(position)))
        settle()
        activity.findViewById<View>(R.id.menu_delete).performClick()
        settle()

        assertEquals(0, count(AlertDatabase.historyTableUri, "_id=?", arrayOf(doomed.toString())))
        assertEquals(1, count(AlertDatabase.historyTableUri, "_id=?", arrayOf(kept.toString())))
        waitFor { rowOf("Spam offer") < 0 }
        assertEquals(-1, rowOf("Spam offer"))
        assertTrue(rowOf("Lunch") >= 0)
    }

    @Test
    fun theReleaseNotesShowAfterAnUpdate() {
        FirstRun.behindLicence()
        prefs.edit().putBoolean("show_welcome", false).putInt("show_upgrade", 0).commit()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        settle()

        val notes = activity.supportFragmentManager.findFragmentByTag("dialog_upgrade_tag") as DialogFragment?
        assertTrue(notes?.dialog?.isShowing == true)
    }
}
