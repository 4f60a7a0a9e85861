package app.spam

import android.content.Context
import androidx.preference.PreferenceManager

/**
 * Alerts are snoozed while the preference "snooze" holds a time (ms since the epoch) still to
 * come; CommandReceiver sets it to now plus 15 minutes and clears it to 0.
 */
object SnoozeChecker {
    fun isSnoozed(context: Context): Boolean =
        PreferenceManager.getDefaultSharedPreferences(context).getLong("snooze", 0L) > System.currentTimeMillis()
}
