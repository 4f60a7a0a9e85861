package com.pelvofen.mailapplib.service

import android.app.NotificationManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import app.alerts.AlertDatabase
import app.backup.AppConfig
import app.backup.FirstRun
import com.pelvofen.mailapplib.service.mail.MailAppService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * A battery alert through the service as the system drives it: the battery-changed broadcast
 * reaches the service's receiver, which starts the service with the level; the check posts the
 * alert's notification and plays the alert's sound, the built-in default.
 */
@RunWith(RobolectricTestRunner::class)
class BatteryAlertTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun awaitFirstRunSetup() = FirstRun.ready(context)

    private fun battery(level: Int) = Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)

    private fun waitFor(what: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10000
        while (!what() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    @Test
    fun theLowLevelPostsTheAlertsTextAndPlaysTheDefaultSound() {
        // Any media source reads as a one-second clip.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        val row = ContentValues()
        row.put("triggerLevel", 20)
        row.put("soundType", AppConfig.defaultSoundType)
        row.put("soundFile", AppConfig.defaultSoundPath)
        row.put("displayName", AppConfig.defaultSoundName)
        context.contentResolver.insert(AlertDatabase.batteryAlertTableUri, row)

        context.sendStickyBroadcast(battery(50))
        val service = Robolectric.buildService(MailAppService::class.java).create()
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        var startId = 0
        // Each level the receiver sees starts the service with it, as the system would.
        fun deliver(level: Int) {
            context.sendStickyBroadcast(battery(level))
            shadowOf(Looper.getMainLooper()).idle()
            val start = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
            assertEquals(AppConfig.batteryAction, start.action)
            service.withIntent(start).startCommand(0, ++startId)
        }
        deliver(50)
        // Above the threshold the row is armed and nothing shows.
        waitFor { queryActive() == 1 }
        assertEquals(null, notifications.getNotification(32))
        deliver(15)
        // The sound follows the notification on the check's thread.
        waitFor { Player.getInstance(context).isActive }

        val shown = notifications.getNotification(32)
        assertEquals("Battery alert", shown.extras.getString("android.title"))
        assertEquals("Battery is at 20%", shown.extras.getCharSequence("android.text")!!.toString())
        assertTrue(Player.getInstance(context).isActive)
    }

    private fun queryActive(): Int =
        context.contentResolver.query(AlertDatabase.batteryAlertTableUri, null, "active=1", null, null)!!.use { it.count }
}
