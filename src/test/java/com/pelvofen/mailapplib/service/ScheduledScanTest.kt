package com.pelvofen.mailapplib.service

import androidx.preference.PreferenceManager
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Each scheduled scan sets the next scan alarm; a message that comes after the app deleted one is alerted. */
@RunWith(RobolectricTestRunner::class)
class ScheduledScanTest {
    @get:Rule
    val rig = MailRig()

    @Test
    fun eachScanAlarmSetsTheNextAndMailAfterADeleteIsAlerted() {
        PreferenceManager.getDefaultSharedPreferences(rig.app).edit().putInt("status_command3", 6).commit()
        rig.leaveApp()
        rig.addAccount(1)
        rig.deliverAtNextAlarm("Lunch")
        rig.waitFor { rig.historySubjects() == listOf("Lunch") }

        // Delete from the notification empties the inbox; the next message brings back the count the scan saw.
        rig.trayAlerts().single().actions.single { shadowOf(it.actionIntent).savedIntent.getIntExtra("cmd_id", -2) == 6 }
            .actionIntent.send()
        rig.waitFor { rig.mail.managers.imapHostManager.getInbox(rig.user).messageCount == 0 }
        rig.deliverAtNextAlarm("Dinner")
        rig.waitFor { rig.historySubjects() == listOf("Lunch", "Dinner") }
    }
}
