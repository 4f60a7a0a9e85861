/*
 * Forwards a command broadcast on the watch to WearAppSendService. The incoming action becomes the
 * action of an explicit service intent, and the notification, info and command ids and the string
 * data are copied across, with -1 for any id that is absent. After the service is started, the
 * notification named by notification_id is cancelled.
 */
package com.pelvofen.mailappwearlib

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationManagerCompat

class CommandReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, i: Intent) {
        Log.i(TAG, "onReceive: Command received on watch")

        val cmd = i.action
        val cmdIntent = Intent(cmd)
        cmdIntent.setComponent(ComponentName(context, WearAppSendService::class.java))
        val notificationId = i.getIntExtra("notification_id", -1)
        cmdIntent.putExtra("notification_id", notificationId)
        cmdIntent.putExtra(
            "notification_info_id",
            i.getIntExtra("notification_info_id", -1)
        )
        Log.i(TAG, "onReceive: cmd received on watch")
        cmdIntent.putExtra(
            "cmd_id", i.getIntExtra(
                "cmd_id", -1
            )
        )
        val key = "string_data"
        // When string_data is absent, an empty string is sent in its place.
        cmdIntent.putExtra(
            key, if (i.hasExtra(
                    key
                )
            ) i.getStringExtra(key) else ""
        )
        context.startService(cmdIntent)
        // If notification_id is absent, -1 is passed to cancel unchanged.
        doCancel(context, notificationId)
    }

    private fun doCancel(context: Context, id: Int) {
        val notMgr = NotificationManagerCompat.from(context)
        notMgr.cancel(id)
    }

    companion object {
        private val TAG = CommandReceiver::class.java.name
    }

}
