/*
 * Turns a reply given on a wearable into a broadcast for CommandReceiver and then finishes.
 * onCreate reads the notification ids from the extras, parseReplyText pulls the text from
 * RemoteInput results, CannedReplies.resolveReplyText may replace it, and sendCommandBroadcast
 * packs ids, text and command id 100 into the broadcast.
 */
package com.pelvofen.mailapplib.activity

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.core.app.RemoteInput
import app.backup.CannedReplies
import app.main.BaseMainActivity
import com.pelvofen.mailapplib.receiver.CommandReceiver
import com.pelvofen.mailapplib.mobilewearcommon.Extras
import logging.Logger

class WearReplyActivity : BaseMainActivity() {
    private fun parseReplyText(intent: Intent): String? {
        // Returns null when the intent carries no RemoteInput results or no "extra_reply" entry,
        // or when that entry is null.
        val remoteReply = RemoteInput.getResultsFromIntent(intent) ?: return null
        if (remoteReply.containsKey("extra_reply")) {
            val t = remoteReply.getCharSequence("extra_reply")
            return t?.toString()
        }
        return null
    }

    private fun sendCommandBroadcast(notificationId: Int, notificationInfoId: Int, replyText: String) {
        Log.i(logTag, "wear: cmd received on watch")

        // build the reply command intent for CommandReceiver
        val intent = Intent(Extras.WearUpdateService.ACTION_CMD(applicationContext))
        // The explicit component sends the broadcast only to CommandReceiver.
        intent.setComponent(ComponentName(applicationContext, CommandReceiver::class.java))
        // This replaces the action given to the constructor, so the broadcast carries
        // CommandReceiver's ACTION_CMD1 action.
        intent.setAction(Extras.CommandReceiver.ACTION_CMD1(applicationContext))
        intent.putExtra("notification_id", notificationId)
        intent.putExtra("notification_info_id", notificationInfoId)
        intent.putExtra("string_data", replyText)
        intent.putExtra("cmd_id", 100)
        sendBroadcast(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val intent = intent
        if (intent == null) {
            Logger.debug(logTag, "WearReplyActivity: no intent")
            return
        }
        val extras = intent.extras
        if (extras == null) {
            // no intent data.
            Logger.debug(logTag, "WearReplyActivity: no extras")
            return
        }
        // Missing ids default to -1 and are still forwarded unchanged.
        val notificationId = extras.getInt("notification_id", -1)
        Logger.debug(logTag, "WearReplyActivity: info id: $notificationId")
        val notificationInfoId = extras.getInt("notification_info_id", -1)
        Logger.debug(logTag, "WearReplyActivity: info id: $notificationInfoId")
        // extract and process the payload
        var replyText = parseReplyText(intent)
        // A null reply stays null; otherwise the resolved text replaces the raw reply.
        replyText = replyText?.let { CannedReplies.resolveReplyText(applicationContext, it) } ?: replyText
        // Without reply text no broadcast is sent, but the activity still finishes.
        if (replyText != null) {
            sendCommandBroadcast(notificationId, notificationInfoId, replyText)
        }
        finish()
    }
}
