/*
 * Uses the shared AlertedMail setup to press the Archive notification action on the first message
 * and the watch's Delete message action on the second. It then checks the message counts of
 * GreenMail's inbox and Archive folder. The server is stopped after each test.
 */
package com.pelvofen.mailapplib.receiver

import android.app.Notification
import androidx.core.app.NotificationCompat
import androidx.preference.PreferenceManager
import app.backup.FirstRun
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The notification button Archive and the watch's Delete message (the second of each, built in
 * the same notification) act on the message in the IMAP account.
 */
@RunWith(RobolectricTestRunner::class)
class ArchiveDeleteCommandTest {
    private val context = RuntimeEnvironment.getApplication()
    private val mail = AlertedMail(context)

    @After
    fun stopServer() = mail.server.stop()

    /**
     * The button is matched by the cmd_id saved in its PendingIntent; -2 is the default, so an
     * action without the extra never matches.
     */
    private fun press(notification: Notification, command: Int) =
        notification.actions.single { shadowOf(it.actionIntent).savedIntent.getIntExtra("cmd_id", -2) == command }
            .actionIntent.send()

    @Test
    fun archiveMovesAndDeleteRemovesTheMessage() {
        FirstRun.ready(context)
        // Written before mail.start, so the notifications built during it already carry this
        // setting.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("command2", 6).commit()
        mail.start()
        // messages() sorts by info id; the assertion below shows that the first is the Quarterly
        // report message.
        val (first, second) = mail.messages()
        val imap = mail.server.managers.imapHostManager
        val inbox = imap.getInbox(mail.user)
        val archive = imap.getFolder(mail.user, "Archive")

        press(first, 9)
        // The command acts on the server asynchronously, so the counts are polled while the looper
        // runs instead of being checked at once.
        AlertedMail.await("archived") { archive.messageCount == 1 && inbox.messageCount == 1 }
        assertEquals("Quarterly report", archive.messages.single().mimeMessage.subject)

        // The watch actions are stored in the notification's wearable extras, separate from its
        // buttons, and are picked here by title.
        NotificationCompat.WearableExtender(second).actions.single { it.title == "Delete message" }.actionIntent!!.send()
        AlertedMail.await("deleted") { inbox.messageCount == 0 }
        // Deleting affects only the inbox; the archived copy stays.
        assertEquals(1, archive.messageCount)
        // Each command's toast thread ends once its toast has had its time.
        AlertedMail.await("toast threads ended") { Thread.getAllStackTraces().keys.none { it is CommandReceiver.ToastThread } }
    }
}
