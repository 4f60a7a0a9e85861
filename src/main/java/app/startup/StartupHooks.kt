package app.startup

import android.app.Application
import android.util.Log

/**
 * Process-wide hooks that BaseApplication installs first in onCreate, before the app's Logger
 * exists. The hook: an uncaught exception is written to the system log, then handed to the handler
 * that was there before, so the process still ends as it would have.
 */
object StartupHooks {
    private const val TAG = "StartupHooks"

    private var installed = false

    /**
     * Installs the hooks once per process; later calls do nothing.
     */
    @Synchronized
    fun install(app: Application) {
        if (installed) {
            return
        }
        installed = true
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        val packageName = app.packageName
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            Log.e(TAG, "Uncaught exception in thread ${thread.name} of $packageName", e)
            previous?.uncaughtException(thread, e)
        }
    }
}
