/*
 * Inserts notification rows marked as spam or not spam, with their subject and body encrypted. It
 * then builds a SpamManager, reloads its filters and scores two raw messages. reloadFilters runs
 * after every insert, so all nine rows are there when the filters reload. A separate test checks
 * one category result of classifyEmail.
 */
package app.spam

import android.content.ContentValues
import android.content.Context
import app.alerts.AlertDatabase
import crypto.CipherSeeds
import crypto.HexAesCipher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import app.backup.FirstRun
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The learned spam check of the mail check: messages the user marked as spam (spam_status 8) and
 * as not spam (4) are notification rows, stored encrypted as AlertManager stores them; the filter
 * learns from them and then scores new mail.
 */
@RunWith(RobolectricTestRunner::class)
class SpamManagerTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun awaitFirstRunSetup() = FirstRun.ready(context)

    private fun insertMessage(from: String, subject: String, body: String, status: Int) {
        val values = ContentValues()
        values.put("replyTo", from)
        // Subject and body are stored encrypted with the NOTIFICATION seed, the same seed the
        // Exchange check test uses to read data4 back.
        values.put("data4", HexAesCipher.encrypt(context, CipherSeeds.NOTIFICATION, subject))
        values.put("accessoryBody", HexAesCipher.encrypt(context, CipherSeeds.NOTIFICATION, body))
        values.put("spam_status", status)
        context.contentResolver.insert(AlertDatabase.notificationTableUri, values)
    }

    @Test
    fun scoresNewMailByWhatTheUserMarked() {
        // Six spam rows and three non-spam rows. Only the counter in the sender changes, so
        // subjects and bodies repeat while each From address differs.
        repeat(6) {
            insertMessage(
                "deals$it@pharma.example", "Cheap pills discount pharmacy",
                "Buy cheap pills now, discount pharmacy, no prescription, limited offer", 8
            )
        }
        repeat(3) {
            insertMessage(
                "ann$it@work.example", "Project meeting agenda",
                "Agenda for the project meeting on Tuesday: budget review and schedule", 4
            )
        }
        val spam = SpamManager(context)
        spam.reloadFilters()

        // The raw text has a From line, a Subject line, a blank line and then the body. The words
        // cheap, pharmacy, discount, pills, offer and prescription all appear in the spam rows.
        val spamScore = spam.computeScore("From: x@pharma.example\nSubject: discount pills\n\ncheap pharmacy offer, no prescription")
        val hamScore = spam.computeScore("From: bob@work.example\nSubject: meeting\n\nproject agenda and budget review on Tuesday")
        // A spam score must be above 0.9 and a non-spam score below 0.5, and each message shows
        // its score if its assertion fails.
        assertTrue("spam scored $spamScore", spamScore > 0.9)
        assertTrue("ham scored $hamScore", hamScore < 0.5)
    }

    @Test
    fun findsDrugNameOfTheKeywordList() {
        // 13 is the drug category of the keyword check.
        assertEquals(13, SpamManager(context).classifyEmail("Xarelto refill"))
    }
}
