package com.pelvofen.enotifycommonlib.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.ContentValues
import android.content.Intent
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

@RunWith(RobolectricTestRunner::class)
class ProfileWidgetTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun waitFor(what: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10000
        while (System.currentTimeMillis() < deadline && !what()) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun aProfilePickedInTheAppShowsOnTheWidget() {
        FirstRun.ready(app)
        app.contentResolver.insert(AlertDatabase.profileTableUri, ContentValues().apply { put("name", "Travel") })
        // A widget put on the home screen: the system binds it and asks the provider to draw it.
        val manager = AppWidgetManager.getInstance(app)
        val provider = ComponentName(app, ProfileWidget::class.java)
        shadowOf(manager).bindAppWidgetId(1, provider)
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(1)))
        shadowOf(Looper.getMainLooper()).idle()
        val label = { shadowOf(manager).getViewFor(1).findViewById<TextView>(ViewIds.txt_profile).text.toString() }
        assertEquals("Default", label())
        // The system runs the service the widget started, and holds it while it runs (preferences
        // hold its listener only weakly).
        val start = shadowOf(app).allStartedServices.last { it.component?.className == WidgetService::class.java.name }
        val service = Robolectric.buildService(WidgetService::class.java, start).create().startCommand(0, 1)

        val chooser = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        val list = chooser.findViewById<ListView>(android.R.id.list)
        waitFor { (list.adapter?.count ?: 0) == 2 }
        list.performItemClick(list.adapter.getView(1, null, list), 1, list.adapter.getItemId(1))
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("Travel", label())
        service.destroy()
    }
}
