package app.backup

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.net.Uri
import app.alerts.AlertDatabase

/**
 * The trigger and schedule rows of an alert, read whole so they can be copied to another alert.
 */
object BulkAlertUtil {
    /** Every column of each trigger row of alert [alertId]. */
    fun getTriggers(context: Context, alertId: String): List<ContentValues> =
        readRows(context, AlertDatabase.triggerTableUri, alertId)

    /** Every column of each schedule row of alert [alertId]. */
    fun getSchedules(context: Context, alertId: String): List<ContentValues> =
        readRows(context, AlertDatabase.scheduleTableUri, alertId)

    private fun readRows(context: Context, uri: Uri, alertId: String): List<ContentValues> {
        val rows = ArrayList<ContentValues>()
        context.contentResolver.query(uri, null, "alert_id=?", arrayOf(alertId), null)?.use { c ->
            while (c.moveToNext()) {
                val values = ContentValues()
                DatabaseUtils.cursorRowToContentValues(c, values)
                rows.add(values)
            }
        }
        return rows
    }
}
