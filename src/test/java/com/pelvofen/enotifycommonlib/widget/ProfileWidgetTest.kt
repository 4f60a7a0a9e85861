/*
 * placeWidget binds widget id 1 to ProfileWidget, sends the update broadcast a home screen would
 * cause, and runs the main looper so the drawn view can be read. WidgetServiceTest in the same
 * package reuses it. The test taps the do-not-disturb button and checks that both the stored
 * preference and the drawn icon change.
 */
package com.pelvofen.enotifycommonlib.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.ImageView
import androidx.preference.PreferenceManager
import app.backup.FirstRun
import app.res.Drawables
import app.res.ViewIds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAppWidgetManager

/** A widget put on the home screen: the system binds it (id 1) and asks the provider to draw it. */
internal fun placeWidget(context: Context): ShadowAppWidgetManager {
    val widgets = shadowOf(AppWidgetManager.getInstance(context))
    val provider = ComponentName(context, ProfileWidget::class.java)
    // Binding comes before the broadcast so that id 1 names a widget the shadow manager knows.
    widgets.bindAppWidgetId(1, provider)
    context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(1)))
    // Idling delivers the broadcast and runs the provider's update. Without it, getViewFor has
    // nothing drawn yet.
    shadowOf(Looper.getMainLooper()).idle()
    return widgets
}

/** The home-screen widget, drawn by the system's update broadcast and tapped as on a home screen. */
@RunWith(RobolectricTestRunner::class)
class ProfileWidgetTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun awaitFirstRunSetup() = FirstRun.ready(context)

    @Test
    fun theDoNotDisturbButtonRedrawsTheWidget() {
        val widgets = placeWidget(context)
        // A local function rather than a value, because each call must look the button up again in
        // the view as drawn after a redraw.
        fun dndButton() = widgets.getViewFor(1).findViewById<ImageView>(ViewIds.btn_dnd)!!
        // createdFromResId tells which drawable resource the icon came from, and before the tap it
        // is the disabled selector.
        assertEquals(Drawables.selector_widget_button_dnd_disabled, shadowOf(dndButton().drawable).createdFromResId)

        dndButton().performClick()
        // The click's effects are posted, and idling runs them before the checks.
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enable_do_not_disturb", false))
        assertEquals(Drawables.selector_widget_button_dnd, shadowOf(dndButton().drawable).createdFromResId)
    }
}
