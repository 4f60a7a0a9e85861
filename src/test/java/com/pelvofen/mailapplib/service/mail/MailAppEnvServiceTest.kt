package com.pelvofen.mailapplib.service.mail

import android.app.AlarmManager
import android.content.Intent
import android.os.Looper
import app.backup.AppConfig
import app.backup.FirstRun
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The environment service: its heartbeat and the screen coming on start the mail service. */
@RunWith(RobolectricTestRunner::class)
class MailAppEnvServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun startEnvService() {
        FirstRun.behindLicence()
        Robolectric.buildService(MailAppEnvService::class.java).create()
        startedServiceActions()
    }

    /** The services started since the last call, by action. */
    private fun startedServiceActions(): List<String?> {
        shadowOf(Looper.getMainLooper()).idle()
        return generateSequence { shadowOf(app).nextStartedService }.map { it.action }.toList()
    }

    @Test
    fun theHeartbeatStartsTheMailService() {
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        val heartbeat = alarms.single { it.intervalMs == 15 * 60 * 1000L }
        heartbeat.operation!!.send()
        // Robolectric hands the starter-addressed broadcast to the service's own starter as well.
        assertEquals(setOf(AppConfig.startServiceAction), startedServiceActions().toSet())
    }

    @Test
    fun theScreenComingOnStartsACheck() {
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        assertEquals(listOf(AppConfig.syncAction), startedServiceActions())
    }
}
