package com.pelvofen.mailapplib.receiver

import android.app.AlarmManager
import android.os.Looper
import android.os.Vibrator
import app.alerts.AlertDatabase
import app.backup.AppConfig
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** An alert that repeats, with vibration "None": each message's repeat alarm posts that message again. */
@RunWith(RobolectricTestRunner::class)
class RepeatAlarmTest {
    private val context = RuntimeEnvironment.getApplication()
    private val mail = AlertedMail(context)

    @After
    fun stopServer() = mail.server.stop()

    @Test
    fun eachMessagesRepeatRepostsThatMessage() {
        mail.start()
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        // Each alert queues its repeat before its history entry: both are queued before the first fires.
        AlertedMail.await("both repeats queued") {
            context.contentResolver.query(AlertDatabase.historyTableUri, null, null, null, null)!!.use { it.count } == 2
        }
        fun repeatAlarm() = alarms.scheduledAlarms.singleOrNull { shadowOf(it.operation).savedIntent.action == AppConfig.alarmAction }
        for ((start, sender) in listOf(2 to "Ann Example", 3 to "Bob Example")) {
            AlertedMail.await("repeat alarm set") { repeatAlarm() != null }
            val posted = mail.messages().toSet()
            // The alarm fires its broadcast; the starter hands it to the service.
            shadowOf(context).clearStartedServices()
            alarms.fireAlarm(repeatAlarm()!!)
            shadowOf(Looper.getMainLooper()).idle()
            mail.service.withIntent(shadowOf(context).nextStartedService).startCommand(0, start)
            // Waits for this sender's repost: the previous round's replay may still post its own.
            AlertedMail.await("$sender posted again") { mail.messages().any { it !in posted && mail.title(it) == sender } }
        }
        // The alert's vibration is "None".
        assertNull("vibrated", shadowOf(context.getSystemService(Vibrator::class.java)).pattern)
    }
}
