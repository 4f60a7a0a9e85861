/*
 * Drives PopupActivity with the intent that ViewFactory.showPopup starts, backed by a notification
 * row whose text columns are encrypted. insertMessage returns the new row's id, and popupIntent
 * calls showPopup with that id and takes the activity start it records, so each popup is built
 * only after that call. One test passes full extras and presses the commands; another passes null
 * sender and subject and an empty body, so every shown text must come from the row. The third
 * builds a preview through AppInfoHelper.showPopupPreview from a bare host activity.
 */
package com.pelvofen.mailapplib.activity

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.TextView
import app.account.PopupEditorFragment
import app.alerts.AlertDatabase
import app.backup.ViewFactory.AppInfoHelper
import app.backup.ResourceIds
import app.backup.ViewFactory
import crypto.CipherSeeds
import crypto.HexAesCipher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import app.backup.FirstRun
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The popup for a notified e-mail, started the way the service starts it (ViewFactory.showPopup): its
 * text, from the extras or the notification row, its commands, and the popup editor's preview.
 */
@RunWith(RobolectricTestRunner::class)
class PopupActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun awaitFirstRunSetup() = FirstRun.ready(context)

    /**
     * Because the text columns are encrypted with the NOTIFICATION seed, the second test can only
     * pass if PopupActivity decrypts the row with that same seed.
     */
    private fun encrypt(text: String) = HexAesCipher.encrypt(context, CipherSeeds.NOTIFICATION, text)

    /** A notification row as AlertManager stores it: the text columns encrypted. */
    private fun insertMessage(): Int {
        val values = ContentValues()
        values.put("type", 0)
        values.put("accountId", 1)
        values.put("senderName", "Ann Example")
        values.put("replyTo", "ann@example.com")
        values.put("data2", encrypt("Ann Example"))
        values.put("data4", encrypt("Quarterly report"))
        values.put("body", encrypt("The figures are attached."))
        values.put("msgId", "<1@example.com>")
        values.put("folder", "INBOX")
        // The insert returns the new row's URI, and its last path segment is the row id; the !!
        // fails the test if the insert returned null.
        return context.contentResolver.insert(AlertDatabase.notificationTableUri, values)!!.lastPathSegment!!.toInt()
    }

    private fun popupIntent(id: Int, sender: String?, subject: String?, body: String): Intent {
        ViewFactory.showPopup(context, id, sender, "ann@example.com", subject, body, 1, null, 0)
        // nextStartedActivity hands over the recorded start and removes it, so each popupIntent
        // call consumes the start made by its own showPopup.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(PopupActivity::class.java.name, intent.component!!.className)
        return intent
    }

    private fun text(activity: PopupActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun showsTheMessageAndOpensItWithTheRightCommand() {
        val id = insertMessage()
        val activity = Robolectric.buildActivity(
            PopupActivity::class.java, popupIntent(id, "Ann Example", "Quarterly report", "The figures are attached.")
        ).setup().get()

        assertEquals("Ann Example", text(activity, ResourceIds.txt_sender))
        assertEquals("Quarterly report", text(activity, ResourceIds.txt_subject))
        assertEquals("The figures are attached.", text(activity, ResourceIds.body))
        // Showing the popup leaves a positive timestamp in lastPopupTime.
        assertTrue(PopupActivity.lastPopupTime > 0L)

        // Default commands: quick reply, close, open.
        val left = activity.findViewById<Button>(ResourceIds.btn_left)
        // The left button starts nothing: it only reveals the reply layout inside the popup.
        left.performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(ResourceIds.lyt_reply).visibility)

        val open = activity.findViewById<Button>(ResourceIds.btn_right)
        assertEquals("Open", open.text.toString())
        open.performClick()
        // No mail app is set for the account, so the client chooser opens for this message.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals("com.pelvofen.mailapplib.activity.ClientActivity", started.component!!.className)
        // The row id travels as notification_info_id, so the chooser receives the message it was
        // opened for.
        assertEquals(id, started.getIntExtra("notification_info_id", -1))
        // The message is dealt with: its row is marked cancelled and the popup, now empty, closes.
        assertEquals(1, AlertDatabase.MessageSpamStore.readMessageValues(context, id)!!.getAsInteger("cancelled"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun takesWhatTheExtrasLackFromTheNotificationRow() {
        val id = insertMessage()
        // Null sender and subject and an empty body leave every text for the popup to fill in from
        // the row inserted above.
        val activity = Robolectric.buildActivity(PopupActivity::class.java, popupIntent(id, null, null, ""))
            .setup().get()

        assertEquals("Ann Example", text(activity, ResourceIds.txt_sender))
        assertEquals("Quarterly report", text(activity, ResourceIds.txt_subject))
        assertEquals("The figures are attached.", text(activity, ResourceIds.body))

        // The middle button of the default set closes the popup.
        activity.findViewById<Button>(ResourceIds.btn_middle).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun previewShowsTheEditedThemeWithTheSample() {
        // A plain Activity is built only so that showPopupPreview has a host to start the preview
        // from.
        val host = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        val style = PopupEditorFragment.PopupStyle()
        style.titleTextColor = Color.RED
        // The size is set but never asserted; only the title colour is checked below.
        style.titleTextSize = 28
        AppInfoHelper.showPopupPreview(host, style, "Sample sender", "Sample subject", "Sample message")
        val activity = Robolectric.buildActivity(PopupActivity::class.java, shadowOf(host).nextStartedActivity)
            .setup().get()

        val sender = activity.findViewById<TextView>(ResourceIds.txt_sender)
        assertEquals("Sample sender", sender.text.toString())
        assertEquals(Color.RED, sender.currentTextColor)
        // A preview runs no command: any button only closes it.
        activity.findViewById<Button>(ResourceIds.btn_right).performClick()
        // Null means the press started no activity.
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        assertTrue(activity.isFinishing)
    }
}
