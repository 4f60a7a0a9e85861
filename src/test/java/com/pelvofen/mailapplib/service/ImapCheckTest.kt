package com.pelvofen.mailapplib.service

import android.view.View
import app.backup.ResourceIds
import com.pelvofen.mailapplib.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** An IMAP account made in the editor is checked, and the main screen's round button checks it at once. */
@RunWith(RobolectricTestRunner::class)
class ImapCheckTest {
    @get:Rule
    val rig = MailRig()

    @Test
    fun newMailIsAlertedAndTheRoundButtonChecksAtOnce() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        rig.deliver("Lunch")
        rig.addAccount(1)
        rig.waitFor { rig.historySubjects() == listOf("Lunch") }

        // Well within the account's five minutes, only the button finds the next message.
        rig.deliver("Dinner")
        rig.waitFor { rig.scansHandedOut() }
        main.findViewById<View>(ResourceIds.fab).performClick()
        rig.waitFor { rig.historySubjects().size == 2 }
        assertEquals(listOf("Lunch", "Dinner"), rig.historySubjects())
        assertEquals(2, rig.notificationRows())
    }
}
