package app.backup

import android.content.Context
import android.os.Looper
import app.alerts.AlertDatabase
import org.robolectric.Shadows.shadowOf

/**
 * Waits for the application's first-run setup (its own thread, ending with AlertDatabase.initialize)
 * to leave the default profile and its two default alerts, running the main looper meanwhile as a
 * device would. Tests that read or write the app's tables start after it, so that setup's rows don't
 * land in the middle of them.
 */
object FirstRun {
    private fun count(ctx: Context, uri: android.net.Uri, where: String?): Int =
        ctx.contentResolver.query(uri, null, where, null, null)!!.use { it.count }

    /** The setup runs once a process (its task is static): a later test in the same class has none to wait for. */
    private var waited = false

    fun await(ctx: Context) {
        if (waited) return
        waited = true
        val deadline = System.currentTimeMillis() + 60000
        while (System.currentTimeMillis() < deadline &&
            (count(ctx, AlertDatabase.profileTableUri, null) == 0 ||
                count(ctx, AlertDatabase.alertTableUri, "profile_id=1 AND type=1") < 2)) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    /**
     * Starts the test behind the licence check, by the test's own call: once the application's
     * licence thread has built its (always refusing) checker, the test takes it away again, as on a
     * device where the checker could not be built, and every gate lets the job through.
     */
    fun behindLicence() {
        awaitChecker()
        BaseApplication::class.java.getDeclaredField("playLicenseChecker").apply { isAccessible = true }.set(null, null)
    }

    /** Waits up to 10 s for the application's licence thread to build its checker. */
    fun awaitChecker() {
        val deadline = System.currentTimeMillis() + 10000
        while (BaseApplication.playLicenseChecker == null && System.currentTimeMillis() < deadline) Thread.sleep(20)
    }

    /** Both: setup done and behind the licence check. */
    fun ready(ctx: Context) {
        behindLicence()
        await(ctx)
    }
}
