package app.alerts

import android.content.Context
import app.backup.StringIds2

/**
 * The label of a schedule's or do-not-disturb's day mask, one bit per weekday as TimeRangeDialog
 * sets them (Monday 0x01 ... Sunday 0x40): "Every day" for all seven, "Never" for none, else the
 * short day names in week order, e.g. "Mon, Wed, Fri".
 */
object DaysFormatter {
    private val DAY_NAMES = intArrayOf(
        StringIds2.mon, StringIds2.tue, StringIds2.wed, StringIds2.thu,
        StringIds2.fri, StringIds2.sat, StringIds2.sun
    )

    fun format(context: Context, days: Int): String {
        val mask = days and 0x7F
        if (mask == 0x7F) {
            return context.getString(StringIds2.every_day)
        }
        if (mask == 0) {
            return context.getString(StringIds2.never)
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
