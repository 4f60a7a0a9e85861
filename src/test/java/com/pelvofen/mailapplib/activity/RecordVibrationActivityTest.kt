/*
 * Inserts a user-created vibration row, opens RecordVibrationActivity with the extras that the
 * list's Edit action passes, saves it unchanged through the menu, and reads the row back. The test
 * passes only if saving writes back the same comma-separated pattern string for that row id.
 */
package com.pelvofen.mailapplib.activity

import android.content.ContentValues
import android.content.Intent
import app.alerts.AlertDatabase
import app.backup.FirstRun
import app.backup.ViewIds
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RecordVibrationActivityTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun savingAnEditedVibrationKeepsItsPattern() {
        FirstRun.ready(context)
        val values = ContentValues()
        values.put("name", "Knock")
        values.put("pattern", "0,500,300,500")
        values.put("user_created", 1)
        // The last path segment of the returned URI is the new row's _id as a string, used both as
        // the extra_id1 extra and as the query argument below.
        val id = context.contentResolver.insert(AlertDatabase.getVibrateTableUri(), values)!!.lastPathSegment

        // Started as the vibration list's Edit action starts it, then saved unchanged.
        val intent = Intent(context, RecordVibrationActivity::class.java)
            .putExtra("extra_id1", id).putExtra("extra_name", "Knock").putExtra("extra_pattern", "0,500,300,500")
        val activity = Robolectric.buildActivity(RecordVibrationActivity::class.java, intent).setup().get()
        // clickMenuItem runs the save item's handler without the menu ever being shown.
        shadowOf(activity).clickMenuItem(ViewIds.menu_save)

        val pattern = context.contentResolver.query(AlertDatabase.getVibrateTableUri(), arrayOf("pattern"), "_id=?", arrayOf(id), null)!!
            .use { it.moveToFirst(); it.getString(0) }
        assertEquals("0,500,300,500", pattern)
    }
}
