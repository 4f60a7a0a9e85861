/*
 * Checks that switching on the LED row in the notifications settings screen, and setting the
 * notice action to App, both reach the next message notification posted. Each post clears every
 * notification, posts one message through EmailNotifier and keeps the single notification that is
 * not the group summary. The lights flag is read from that notification's channel before and after
 * the LED row is clicked. The content intent of the second notification is then followed through
 * NotificationTrampolineActivity to see which activity it starts.
 */
package com.pelvofen.mailapplib.activity

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.widget.ListView
import androidx.preference.PreferenceManager
import app.backup.FirstRun
import app.backup.ResourceIds
import app.notification.EmailNotifier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What the user sets for message notifications reaches the next one posted. */
@RunWith(RobolectricTestRunner::class)
class NoticeActionAndLedTest {
    private val context = RuntimeEnvironment.getApplication()
    private val notificationManager = context.getSystemService(NotificationManager::class.java)

    @Before
    fun awaitFirstRunSetup() = FirstRun.ready(context)

    /** A message notification as NotificationDispatcher posts it. */
    private fun post(): Notification {
        // Clearing first leaves only this post's notifications in the shadow's list, so single()
        // below sees just one message notification.
        notificationManager.cancelAll()
        EmailNotifier.Builder().setContext(context).setNotificationId(1).setSender("Ann Example")
            .setBody("Quarterly report").build().postNotifications()
        // The group summary posted alongside is skipped by its FLAG_GROUP_SUMMARY bit; single()
        // fails the test if no message notification or more than one remains.
        return shadowOf(notificationManager).allNotifications.single { it.flags and Notification.FLAG_GROUP_SUMMARY == 0 }
    }

    @Test
    fun ledAndNoticeActionAppReachTheNextNotification() {
        // Lights are read from the channel the notification was posted on, so the assertions check
        // the channel setting rather than a flag on the notification itself.
        fun lights(n: Notification) = notificationManager.getNotificationChannel(n.channelId).shouldShowLights()
        assertFalse(lights(post()))

        // Notifications settings: the LED row; the notice action set to App.
        val activity = Robolectric.buildActivity(ConfigureNotificationsActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val list = activity.findViewById<ListView>(android.R.id.list)
        // The LED row is found by the id of its built view, not by a fixed position; first() fails
        // the test if no row has that id.
        val position = (0 until list.adapter.count).first { list.adapter.getView(it, null, list).id == ResourceIds.led }
        // Scrolling the row into view and idling the looper makes it an attached child that can be
        // clicked.
        list.setSelection(position)
        shadowOf(Looper.getMainLooper()).idle()
        // The child index is the adapter position minus the first visible position, e.g. position
        // 12 with row 8 shown first gives child 4.
        list.performItemClick(list.getChildAt(position - list.firstVisiblePosition), position, list.adapter.getItemId(position))
        // The notice action is written straight into the default preferences instead of through
        // the screen.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("notice_action", 1).commit()

        val next = post()
        assertTrue(lights(next))
        // Sending the content intent records the started activity on the application shadow, and
        // the trampoline is then built from that intent.
        next.contentIntent.send()
        val trampoline = Robolectric.buildActivity(
            NotificationTrampolineActivity::class.java, shadowOf(context).nextStartedActivity
        ).setup().get()
        assertEquals(MainActivity::class.java.name, shadowOf(trampoline).nextStartedActivity?.component?.className)
    }
}
