/*
 * Runs when a notification is tapped and shows nothing. onCreate reads the command, the
 * notification id and the info id from the extras, acts on the command, and finishes on every
 * path. clearNotification holds the cleanup that each handled command shares: it cancels the
 * system notification, marks the alert record cancelled, forgets the saved info id and clears the
 * wear notification.
 */
package com.pelvofen.mailapplib.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.core.app.NotificationManagerCompat
import app.backup.ViewFactory
import app.alerts.AlertDatabase
import app.notification.NotificationSender
import app.prefs.PreferenceHelper

/**
 * Carries out the command of a tapped notification, then closes.
 */
class NotificationTrampolineActivity : Activity() {

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val intent = intent
        val extras = intent.getExtras()
        // With no extras there is no command to read, so the activity just closes.
        if (extras == null) {
            finish()
            return
        }

        // A missing command defaults to -2, which falls to the else branch and does nothing.
        // Missing ids default to -1 and are passed on as they are.
        val cmdId = extras.getInt("cmd_id", -2)
        val id = extras.getInt("notification_id", -1)
        val notificationInfoId = extras.getInt("notification_info_id", -1)
        val infoHelper = ViewFactory.Companion
        infoHelper.attach(this)
        // -1 only clears. 0 runs the command named by the info id as a string (42 becomes "42")
        // and then clears. 90 opens MainActivity and then clears. Any other value does nothing
        // before finish.
        when (cmdId) {
            -1 -> clearNotification(id, notificationInfoId)
            0 -> {
                infoHelper.runCommand(this, notificationInfoId.toString())
                clearNotification(id, notificationInfoId)
            }
            90 -> {
                val i = Intent(this, MainActivity::class.java)
                i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(i)
                clearNotification(id, notificationInfoId)
            }
            else -> {
            }
        }
        finish()
    }

    private fun clearNotification(id: Int, notificationInfoId: Int) {
        val notificationManager = NotificationManagerCompat.from(this)
        // The system notification is cancelled by its own id, while the alert store and the saved
        // preference are keyed by the separate info id, so both extras must be correct.
        notificationManager.cancel(id)
        // Update MessageSpamStore
        AlertDatabase.MessageSpamStore.markCancelled(this, notificationInfoId)
        // Forget the saved notification info id
        PreferenceHelper.getDefaultSharedPreferences(this).edit().remove("message_notification_info_id").apply()
        NotificationSender.clearWearNotification(this)
    }

}
