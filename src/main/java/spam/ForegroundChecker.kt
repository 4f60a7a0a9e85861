package spam

import android.app.ActivityManager
import android.content.Context

/**
 * Whether the user is looking at this app, which decides if a popup replaces the system
 * notification.
 */
object ForegroundChecker {
    /** True when one of this app's processes is running in the foreground. */
    fun isInForeground(context: Context): Boolean {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val processes = am.runningAppProcesses ?: return false
        return processes.any {
            it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                it.processName.startsWith(context.packageName)
        }
    }
}
