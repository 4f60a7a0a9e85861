package app.alerts

import android.content.Context
import app.backup.StringIds

/**
 * The label of a schedule's or do-not-disturb's day mask, one bit per weekday as TimeRangeDialog
 * sets them (Monday 0x01 ... Sunday 0x40): "Every day" for all seven, "Never" for none, else the
 * short day names in week order, e.g. "Mon, Wed, Fri".
 */
object DaysFormatter {
    private val DAY_NAMES = intArrayOf(
        StringIds.mon, StringIds.tue, StringIds.wed, StringIds.thu,
        StringIds.fri, StringIds.sat, StringIds.sun
    )

    fun format(context: Context, days: Int): String {
        val mask = days and 0x7F
        if (mask == 0x7F) {
            return context.getString(StringIds.every_day)
        }
        if (mask == 0) {
            return context.getString(StringIds.never)
        }
        val names = ArrayList<String>()
        for (i in DAY_NAMES.indices) {
            if (mask and (1 shl i) != 0) {
                names.add(context.getString(DAY_NAMES[i]))
            }
        }
        return names.joinToString(", ")
    }
}
