package app.spam

import android.content.Context
import androidx.preference.PreferenceManager

/**
 * The metered trial of builds with AppConfig.gasEnabled: the service starts only while the tank
 * holds gas. MailAppService refills it at most once a day; 30 days after the first fill the
 * trial is over and each check empties the tank again. The state is kept in preferences
 * ("gas_level", "gas_refill_time", "gas_first_fill_time"). A tank never filled is empty.
 */
class GasTank(context: Context) {
    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)

    fun gasLevel(): Int = prefs.getInt(LEVEL, 0)

    /** True when no refill happened in the last 24 hours. */
    fun needsRefill(): Boolean =
        System.currentTimeMillis() - prefs.getLong(REFILL_TIME, 0L) >= DAY_MS

    fun addGas(amount: Int) {
        val now = System.currentTimeMillis()
        val editor = prefs.edit()
            .putInt(LEVEL, gasLevel() + amount)
            .putLong(REFILL_TIME, now)
        if (!prefs.contains(FIRST_FILL_TIME)) {
            editor.putLong(FIRST_FILL_TIME, now)
        }
        editor.apply()
    }

    /** True once 30 days have passed since the first fill. */
    fun isExpired(): Boolean {
        val first = prefs.getLong(FIRST_FILL_TIME, -1L)
        return first >= 0 && System.currentTimeMillis() - first >= TRIAL_MS
    }

    /** Empties the tank. */
    fun reset() {
        prefs.edit().putInt(LEVEL, 0).apply()
    }

    private companion object {
        const val LEVEL = "gas_level"
        const val REFILL_TIME = "gas_refill_time"
        const val FIRST_FILL_TIME = "gas_first_fill_time"
        const val DAY_MS = 24L * 60 * 60 * 1000
        const val TRIAL_MS = 30 * DAY_MS
    }
}
