/*
 * Adds a profile named Travel, places the widget and builds WidgetService from the start intent
 * the widget recorded. It then picks the second row in ProfileActivity and expects the widget's
 * label to change from Default to Travel. The service is held in a local until the end and then
 * destroyed.
 */
package com.pelvofen.enotifycommonlib.widget

import android.content.ContentValues
import android.content.Context
import android.os.Looper
import android.widget.ListView
import android.widget.TextView
import app.alerts.AlertDatabase
import app.backup.FirstRun
import app.res.ViewIds
import com.pelvofen.mailapplib.activity.ProfileActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The service the widget starts keeps it current (a class of its own: the widget keeps its state in statics). */
@RunWith(RobolectricTestRunner::class)
class WidgetServiceTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun aProfilePickedInTheAppShowsOnTheWidget() {
        FirstRun.ready(context)
        // The new row makes a second profile, and the chooser below waits for two rows.
        context.contentResolver.insert(AlertDatabase.profileTableUri, ContentValues().apply { put("name", "Travel") })
        val widgets = placeWidget(context)
        // A lambda, so each call reads the label from the view as drawn at that moment.
        val label = { widgets.getViewFor(1).findViewById<TextView>(ViewIds.txt_profile).text.toString() }
        assertEquals("Default", label())
        // The system runs the service the widget started, and holds it while it runs (preferences
        // hold its listener only weakly).
        val start = shadowOf(RuntimeEnvironment.getApplication()).allStartedServices
            .last { it.component?.className == WidgetService::class.java.name }
        // startCommand is given flags 0 and start id 1.
        val service = Robolectric.buildService(WidgetService::class.java, start).create().startCommand(0, 1)

        val chooser = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        val list = chooser.findViewById<ListView>(android.R.id.list)
        // The chooser's adapter fills later. The loop idles the main looper every 20 ms for up to
        // 10 s until two rows exist, and if it gives up, getView(1) below fails.
        val deadline = System.currentTimeMillis() + 10000
        while (System.currentTimeMillis() < deadline && (list.adapter?.count ?: 0) < 2) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // Position 1 is the second row. With two profiles, the label check below expects it to be
        // Travel.
        list.performItemClick(list.adapter.getView(1, null, list), 1, list.adapter.getItemId(1))
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("Travel", label())
        service.destroy()
    }
}
