/*
 * Handles a tap on a notification's reply action. It reads the typed or chosen answer from the
 * RemoteInput result and relays it as a broadcast to CommandReceiver. onCreate takes the
 * notification and info ids from the extras, extracts the text and sends the broadcast. onResume
 * then finishes the activity, so nothing stays on screen. If the intent or its extras are missing,
 * no broadcast is sent.
 */
package com.pelvofen.mailappwearlib

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log

import androidx.core.app.RemoteInput

import com.pelvofen.mailapplib.mobilewearcommon.Extras

class WearReplyActivity : Activity() {
    companion object {
        private val TAG = WearReplyActivity::class.java.name
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent = intent
        if (intent == null) {
            Log.i(TAG, "WearReplyActivity: no intent")
            return
        }
        val extras = intent.extras
        if (extras == null) {
            Log.i(TAG, "WearReplyActivity: no extras")
            return
        }
        // Missing ids default to -1 and are still forwarded.
        val notificationId = extras.getInt("notification_id", -1)
        Log.i(TAG, "WearReplyActivity: info id: $notificationId")
        val notificationInfoId = extras.getInt("notification_info_id", -1)
        Log.i(TAG, "WearReplyActivity: notification info id: $notificationInfoId")
        // Null when no answer came back. The broadcast is still sent, with a null string_data.
        val reply = getText(intent)
        Log.i(TAG, "WearReplyActivity: Text is: $reply")
        if (!TextUtils.isEmpty(reply)) {
            intent.putExtra("string_data", reply)
        }
        handleSend(notificationId, notificationInfoId, reply)
    }

    /**
     * This runs right after onCreate, so the activity closes as soon as the reply has been
     * relayed.
     */
    override fun onResume() {
        super.onResume()
        finish()
    }

    /**
     * The key must match the RemoteInput key set in WearNotification.addWearCommand. Returns null
     * when there are no results, the key is absent or its value is null.
     */
    private fun getText(intent: Intent): String? {
        val remoteInput = RemoteInput.getResultsFromIntent(intent)
        if (remoteInput != null) {
            val bundleKey = "extra_reply"
            if (remoteInput.containsKey(bundleKey)) {
                val response = remoteInput.getCharSequence(bundleKey)
                if (response != null) {
                    return response.toString()
                }
            }
        }
        return null
    }

    /**
     * Sends cmd_id 100 with the reply text, marked with the ACTION_CMD1 action string whichever
     * slot held the reply button, and addressed explicitly to CommandReceiver.
     */
    private fun handleSend(notificationId: Int, notificationInfoId: Int, msg: String?) {
        Log.i(TAG, "wear: handing send")
        val action = Extras.WearUpdateService.ACTION_CMD(applicationContext)
        val replyCommand = Intent(action)
        replyCommand.component = ComponentName(applicationContext, CommandReceiver::class.java)
        replyCommand.action = Extras.CommandReceiver.ACTION_CMD1(applicationContext)
        replyCommand.putExtra("notification_id", notificationId)
        replyCommand.putExtra("notification_info_id", notificationInfoId)
        replyCommand.putExtra("string_data", msg)
        replyCommand.putExtra("cmd_id", 100)
        Log.i(TAG, "wear: sending broadcast for reply command")
        applicationContext.sendBroadcast(replyCommand)
    }
}
