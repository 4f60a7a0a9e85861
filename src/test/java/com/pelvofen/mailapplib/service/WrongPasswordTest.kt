/*
 * Adds an IMAP account with a wrong password while the main activity is shown. The test then
 * clicks the round button to start the second and third checks, each after the previous failure is
 * counted. At the end the disconnect notification's short text must name the account.
 */
package com.pelvofen.mailapplib.service

import android.app.NotificationManager
import android.content.Context
import android.view.View
import androidx.preference.PreferenceManager
import app.alerts.AlertDatabase
import app.backup.ResourceIds
import app.backup.StringIds
import com.pelvofen.mailapplib.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A wrong password fails each check; with "show disconnects" on, the third failure in a row is
 * reported by the disconnect notification naming the account.
 */
@RunWith(RobolectricTestRunner::class)
class WrongPasswordTest {
    @get:Rule
    val rig = MailRig()

    /**
     * The account table's disconnects column. single() requires exactly one account row, and a
     * null value fails the !!.
     */
    private fun failures() = rig.column(AlertDatabase.getAccountTableUri(), "disconnects").single()!!.toInt()

    @Test
    fun theThirdFailedCheckIsReported() {
        PreferenceManager.getDefaultSharedPreferences(rig.app).edit().putBoolean("show_disconnects", true).commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        rig.addAccount(1, password = "wrong")
        for (failed in 1..2) {
            // The click waits for the failure count and for scansHandedOut. Clicking while a scan
            // thread is still alive would be turned away as a second check.
            rig.waitFor { failures() == failed && rig.scansHandedOut() }
            main.findViewById<View>(ResourceIds.fab).performClick()
        }
        val tray = shadowOf(rig.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // Polls until a notification is posted under id 64.
        rig.waitFor { tray.getNotification(64) != null }
        val text = tray.getNotification(64).extras.getCharSequence("android.text").toString()
        assertEquals(rig.app.getString(StringIds.disconnect_notification_text_short, "me@example.com"), text)
    }
}
