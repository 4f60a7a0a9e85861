package com.pelvofen.mailapplib.service

import androidx.preference.PreferenceManager
import app.backup.ResourceIds
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * With "block Cyrillic" on, such a message is moved to the account's spam folder and not alerted;
 * the message after it is.
 */
@RunWith(RobolectricTestRunner::class)
class SpamRuleTest {
    @get:Rule
    val rig = MailRig()

    @Test
    fun spamIsMovedAndNotAlerted() {
        PreferenceManager.getDefaultSharedPreferences(rig.app).edit().putBoolean("spam_block_cyrillic", true).commit()
        val imap = rig.mail.managers.imapHostManager
        val junk = imap.createMailbox(rig.user, "Junk")
        rig.leaveApp()
        rig.deliver("Скидка", "Дешёвые часы")
        rig.deliver("Lunch")
        rig.addAccount(1) { it.type(ResourceIds.spam_folder, "Junk") }
        rig.waitFor { rig.historySubjects().isNotEmpty() && junk.messageCount == 1 }
        assertEquals(listOf("Lunch"), rig.historySubjects())
        assertEquals(listOf("Lunch"), rig.trayTexts())
        assertEquals("Скидка", junk.messages.single().mimeMessage.subject)

        // The inbox holds one message less than the app's scan saw; the next one is still alerted.
        rig.deliverAtNextAlarm("Dinner")
        rig.waitFor { rig.historySubjects() == listOf("Lunch", "Dinner") }
    }
}
