package com.pelvofen.mailapplib.service

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A POP3 account made in the editor is checked, and its new mail alerted in the tray and the history. */
@RunWith(RobolectricTestRunner::class)
class Pop3CheckTest {
    @get:Rule
    val rig = MailRig()

    @Test
    fun newMailIsAlerted() {
        rig.leaveApp()
        rig.deliver("Lunch")
        rig.deliver("Dinner")
        rig.addAccount(2)
        rig.waitFor { rig.historySubjects().size == 2 }
        assertEquals(listOf("Lunch", "Dinner"), rig.historySubjects())
        assertEquals(2, rig.notificationRows())
        assertEquals(setOf("Lunch", "Dinner"), rig.trayTexts().toSet())
    }
}
