package com.pelvofen.mailapplib.activity

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.ListFragment
import app.alerts.AlertDatabase
import app.backup.FirstRun
import app.backup.LoggerConfig
import app.backup.ResourceIds
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The data alert editor opens with the extras its list starts it with. */
@RunWith(RobolectricTestRunner::class)
class AlertEditorsTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun awaitFirstRunSetup() = FirstRun.ready(context)

    @Test
    fun dataEditorOpensForAddAndForEdit() {
        val added = Robolectric.buildActivity(DataEditActivity::class.java).setup().get()
        assertEquals("MB used", preview(added, ResourceIds.alert_type))

        val row = ContentValues()
        row.put("triggerType", 2)
        row.put("triggerLevel", 80)
        val id = context.contentResolver.insert(AlertDatabase.getDataAlertTableUri(), row)!!.lastPathSegment!!.toInt()
        val intent = Intent().putExtras(Bundle().apply { putInt("id", id) })
        val edited = Robolectric.buildActivity(DataEditActivity::class.java, intent).setup().get()
        assertEquals("Percent of plan used", preview(edited, ResourceIds.alert_type))
    }
}

/** The preview line of the editor's row [rowId], once its loader (if any) has filled the list. */
private fun preview(activity: AppCompatActivity, rowId: Int): String {
    val fragment = activity.supportFragmentManager.findFragmentById(ResourceIds.frg_container) as ListFragment
    val deadline = System.currentTimeMillis() + 10000
    while (fragment.listAdapter == null && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }
    val list = fragment.listView
    val row = (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }.first { it.id == rowId }
    return row.findViewById<TextView>(ResourceIds.txt_preview)!!.text.toString()
}

/** The popup editor opens with the extras its list starts it with (a class of its own: one app setup a process). */
@RunWith(RobolectricTestRunner::class)
class PopupEditorTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun awaitFirstRunSetup() = FirstRun.ready(context)

    @Test
    fun popupEditorOpensAStyle() {
        // PopupListFragment's extras for the first built-in style, whose buttons sit in a minimal row.
        val intent = Intent().putExtras(Bundle().apply { putString(LoggerConfig.className, "1") })
        val editor = Robolectric.buildActivity(PopupEditorActivity::class.java, intent).setup().get()
        assertEquals("Minimal", preview(editor, ResourceIds.button_row_style))
    }
}
