package com.pelvofen.mailapplib.service

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A push (IMAP IDLE) account alerts mail the moment the server announces it, with no check asked for. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    @get:Rule
    val rig = MailRig()

    private fun idling() = Thread.getAllStackTraces().values.any { stack ->
        stack.any { it.className == "com.sun.mail.imap.IMAPFolder" && it.methodName == "idle" }
    }

    @Test
    fun pushedMailIsAlerted() {
        // Push is the first interval an IMAP account is offered.
        rig.addAccount(1) { it.pickInterval(0) }
        rig.waitFor { idling() }
        rig.deliver("Lunch")
        rig.waitFor { rig.historySubjects().isNotEmpty() }
        assertEquals(listOf("Lunch"), rig.historySubjects())
    }
}
