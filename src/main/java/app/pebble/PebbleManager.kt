package app.pebble

import android.content.Context
import android.util.Log
import app.alerts.AlertDatabase
import com.getpebble.android.kit.PebbleKit
import com.getpebble.android.kit.util.PebbleDictionary
import java.util.UUID

/**
 * Keeps the app's Pebble watchapp ("Pebble + App", current_accessory 3) up to date through
 * PebbleKit app messages: the alert it shows is the notification row last sent, or none after a
 * reset.
 */
class PebbleManager private constructor(private val context: Context) {

    /**
     * Sends alert [id] (a notification row) to the watchapp with the row's sender name, or, with
     * [reset], tells the watchapp to drop its alert. Nothing is sent when no Pebble is connected or
     * its firmware has no app messages.
     */
    fun updateAlert(id: Int, reset: Boolean) {
        if (!PebbleKit.isWatchConnected(context) || !PebbleKit.areAppMessagesSupported(context)) {
            Log.i(TAG, "No Pebble connected: alert $id not sent")
            return
        }
        val data = PebbleDictionary()
        data.addInt32(KEY_ALERT_ID, id)
        data.addInt8(KEY_RESET, (if (reset) 1 else 0).toByte())
        if (!reset) {
            val sender = AlertDatabase.MessageSpamStore.readMessageValues(context, id)?.getAsString("senderName")
            if (sender != null) {
                data.addString(KEY_SENDER, sender)
            }
        }
        PebbleKit.sendDataToPebble(context, WATCHAPP_UUID, data)
    }

    companion object {
        private val TAG = PebbleManager::class.java.name

        /**
         * The watchapp's UUID. The watchapp and its UUID are not in the tree; until the real value
         * is set here, messages go to the nil UUID, which no watchapp has.
         */
        private val WATCHAPP_UUID = UUID(0L, 0L)

        // app message keys
        private const val KEY_ALERT_ID = 0
        private const val KEY_RESET = 1
        private const val KEY_SENDER = 2

        @Volatile
        private var instance: PebbleManager? = null

        fun getInstance(context: Context): PebbleManager =
            instance ?: synchronized(this) {
                instance ?: PebbleManager(context.applicationContext).also { instance = it }
            }
    }
}
