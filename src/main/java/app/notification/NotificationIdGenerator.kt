package app.notification

import android.content.Context
import androidx.preference.PreferenceManager

/**
 * Hands out sequential ids for message notifications, kept in the preference
 * "last_notification_id" so they keep rising across restarts. Ids run from 100 to 1999 and then
 * start again at 100, which keeps them clear of the service's own ids (1, 33, 98) and of the
 * summary id 2048.
 */
class NotificationIdGenerator(context: Context) {
    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)

    @Synchronized
    fun nextId(): Int {
        val last = prefs.getInt(KEY, FIRST_ID - 1)
        val next = if (last < FIRST_ID || last >= LAST_ID) FIRST_ID else last + 1
        prefs.edit().putInt(KEY, next).apply()
        return next
    }

    private companion object {
        const val KEY = "last_notification_id"
        const val FIRST_ID = 100
        const val LAST_ID = 1999
    }
}
