package battery

import android.content.Intent
import android.os.BatteryManager

/**
 * The battery charge in percent from an ACTION_BATTERY_CHANGED intent, or -1 when the intent does
 * not carry one.
 */
object BatteryLevel {
    fun level(intent: Intent?): Int {
        if (intent == null) {
            return -1
        }
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        if (level < 0 || scale <= 0) {
            return -1
        }
        return level * 100 / scale
    }
}
