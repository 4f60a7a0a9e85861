/*
 * Forwards a notification's title and text to various smartwatch and accessory integrations, with
 * one method per target. Each sender builds an Intent and then starts a service in this app,
 * broadcasts it or launches another app's activity. The Pebble and Toq paths go through their
 * manager singletons instead. The Pebble methods read the stored current_accessory preference to
 * choose between the plain broadcast and the PebbleManager update. Most senders catch and log
 * exceptions so that a missing target does not reach the caller, but the two Wear methods do not.
 */
package app.notification

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import app.backup.AppConfig
import logging.Logger
import app.pebble.PebbleManager
import app.prefs.PreferenceHelper
import com.pelvofen.mailapplib.androidnotification.WearAppSendService
import com.pelvofen.mailapplib.sony.SampleExtensionService
import com.pelvofen.mailapplib.toq.ToqManager
import com.sonyericsson.extras.liveview.plugins.LiveViewService
import org.json.JSONArray
import org.json.JSONObject

object NotificationSender
{
    private val TAG = NotificationSender::class.java.name

    // Starts the LiveView service inside this app by explicit component, with title and message in
    // the extras. Any failure is logged and dropped.
    fun sendLiveViewAlert(context: Context, title: String?, text: String?) {
        try {
            val intent = Intent()
            intent.action = "com.pelvofen.mailapplib.liveview.ACTION_ADD"
            intent.component = ComponentName(context.packageName, LiveViewService::class.java.name)
            val extras = Bundle()
            extras.putString("title", title)
            extras.putString("message", text)
            intent.putExtras(extras)
            context.startService(intent)
        } catch (e: Exception) {
            Logger.error(TAG, "Error Cannot send liveview alert: " + e.message)
        }
    }

    // Broadcasts an implicit intent, so any receiver for this action gets the title, text and
    // vibration values, which are passed through unchanged.
    fun sendMetawatchAlert(
        context: Context,
        title: String?,
        text: String?,
        vibrateOn: Int,
        vibrateOff: Int,
        vibrateCycles: Int
    ) {
        try {
            val intent = Intent("org.metawatch.manager.NOTIFICATION")
            intent.putExtra("title", title)
            intent.putExtra("text", text)
            intent.putExtra("vibrate_on", vibrateOn)
            intent.putExtra("vibrate_off", vibrateOff)
            intent.putExtra("vibrate_cycles", vibrateCycles)
            context.sendBroadcast(intent)
        } catch (e: Exception) {
            Logger.error(TAG, "Error Cannot send metawatch alert: " + e.message)
        }
    }

    // Launches another app's share activity directly by package and class name.
    // FLAG_ACTIVITY_NEW_TASK is required because the context may not be an Activity. If that app
    // is missing, startActivity throws and the failure is only logged at info level.
    fun sendMotoActvAlert(context: Context, title: String?, text: String?) {
        try {
            val intent = Intent()
            intent.component = ComponentName(
                "ru.simthing.weardevice.sony.smartwatch.notes",
                "ru.simthing.weardevice.sony.smartwatch.notes.util.ShareNoteToDeviceFromThirdParty"
            )
            intent.action = Intent.ACTION_SEND
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.type = "text/plain"
            intent.putExtra("ru.simthing.weardevice.sony.smartwatch.notes.extras.NOTIFICATION_TITLE", title)
            intent.putExtra(Intent.EXTRA_TEXT, text)
            intent.putExtra(
                "ru.simthing.weardevice.sony.smartwatch.notes.extras.SUPPORTED_DEVICES",
                1
            )
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.i(TAG, "Not sending motoactv alert: " + e.message)
        }
    }

    fun sendPebbleAlert(context: Context, title: String?, text: String?) {
        try {
            val ph = PreferenceHelper.getPreferences(context)
            // A missing preference yields -1, which leads to the broadcast branch.
            val currentAccessory: Int = ph.getInt("current_accessory", -1)
            // 3: the "Pebble + App" accessory setting
            if (currentAccessory == 3) {
                Logger.info(
                    TAG,
                    "Pebble: Not sending standard notification. Reason: User personalize preference currently set to Pebble + App"
                )
            } else {
                val i = Intent("com.getpebble.action.SEND_NOTIFICATION")


                // The payload is a JSON array holding one object whose title and body keys carry
                // the arguments.
                val data = hashMapOf(
                    "title" to title,
                    "body" to text
                )


                val json: JSONObject = JSONObject(data)
                val notificationData: String = JSONArray().put(json).toString()

                i.putExtra("messageType", "PEBBLE_ALERT")
                i.putExtra("sender", AppConfig.PEBBLE_SENDER)
                i.putExtra("notificationData", notificationData)

                context.sendBroadcast(i)
            }
        } catch (e: Exception) {
            Logger.error(TAG, "Error Cannot send pebble alert: " + e.message)
        }
    }

    // This is the counterpart of sendPebbleAlert: it acts only when current_accessory is 3 and
    // passes false to updateAlert. The preference read sits outside the try, so its exceptions
    // reach the caller. A null context skips the PebbleManager call.
    fun updatePebbleAlert(context: Context?, id: Int) {
        val ph = PreferenceHelper.getPreferences(context)
        val currentAccessory = ph.getInt("current_accessory", -1)
        if (currentAccessory != 3) {
            return
        }
        try {
            val pebble: PebbleManager? = context?.let { PebbleManager.getInstance(it) }
            pebble?.updateAlert(id, false)
        } catch (e: Exception) {
            Logger.error(TAG, "Error Cannot send pebble alert: " + e.message)
        }
    }

    // Unlike updatePebbleAlert, this ignores the accessory setting and passes true to updateAlert.
    // A null context makes requireNotNull throw, and that is caught and logged.
    fun resetPebbleAlert(context: Context?, id: Int) {
        try {
            requireNotNull(context)
            PebbleManager.getInstance(context).updateAlert(id, true)
        } catch (e: Exception) {
            Logger.error(TAG, "Error Cannot send pebble alert: " + e.message)
        }
    }

    // Uses the same delivery as sendLiveViewAlert, but targets the Sony extension service with
    // type fixed at 2.
    fun sendSonyAlert(context: Context, title: String?, text: String?) {
        try {
            val intent = Intent()
            intent.action = "com.pelvofen.mailapplib.sony.action.add"
            intent.component = ComponentName(
                context.packageName,
                SampleExtensionService::class.java.name
            )
            val extras = Bundle()
            extras.putString("title", title)
            extras.putString("message", text)
            extras.putInt("type", 2)
            intent.putExtras(extras)
            context.startService(intent)
        } catch (e: Exception) {
            Logger.error(TAG, "Error Cannot send sony alert: " + e.message)
        }
    }

    // Uses the same action and service as sendSonyAlert, but with type 0 and the message's ids,
    // folder, reply address and subject added to the extras.
    fun sendSonyDetailedAlert(
        context: Context,
        id: String?,
        accountId: String?,
        title: String?,
        text: String?,
        folder: String?,
        msgId: String?,
        replyTo: String?,
        subject: String?
    ) {
        try {
            val intent = Intent()
            intent.action = "com.pelvofen.mailapplib.sony.action.add"
            intent.component = ComponentName(
                context.packageName,
                SampleExtensionService::class.java.name
            )
            val extras = Bundle()
            extras.putString("notificationInfoId", id)
            extras.putInt("type", 0)
            extras.putString("title", title)
            extras.putString("message", text)
            extras.putString("folder", folder)
            extras.putString("msgId", msgId)
            extras.putString("accountId", accountId)
            extras.putString("replyTo", replyTo)
            extras.putString("subject", subject)
            intent.putExtras(extras)
            context.startService(intent)
        } catch (e: Exception) {
            Logger.error(TAG, "Error Cannot send sony alert: " + e.message)
        }
    }

    // Sends only when the Toq manager reports it is installed. A null context, or a null title,
    // text, app or data, throws from requireNotNull or !!. That is caught, so nothing is sent and
    // the reason is logged at info level.
    fun sendToqAlert(context: Context?, title: String?, text: String?, app: String?, data: String?) {
        try {
            val toq: ToqManager = ToqManager.getInstance(requireNotNull(context))
            if (toq.isInstalled) {
                toq.sendNotification(context, title!!, text!!, app!!, data!!)
            }
        } catch (e: Exception) {
            Log.i(TAG, "Not sending Toq alert: " + e.message)
        }
    }

    // Asks the Wear send service to run op 4 for notification id 2048, so it matches only a
    // notification that sendWearNotification posted with that id. There is no try/catch, so
    // startService exceptions reach the caller.
    fun clearWearNotification(context: Context) {
        val intent = Intent("intent.action.watch_app_cmd")
        intent.component = ComponentName(context, WearAppSendService::class.java)
        intent.putExtra("op", 4)
        intent.putExtra("notification_id", 2048)
        context.startService(intent)
    }

    // Starts the Wear send service with op 0 and all display fields. Unlike clearWearNotification,
    // it takes the notification id from the caller and also lets exceptions propagate.
    fun sendWearNotification(
        context: Context,
        id: Int,
        number: Int,
        ticker: String?,
        title: String?,
        text: String?,
        vibratePattern: String?
    ) {
        val i = Intent("intent.action.watch_app_cmd")
        i.component = ComponentName(context, WearAppSendService::class.java)
        i.putExtra("notification_id", id)
        i.putExtra("op", 0)
        i.putExtra("notification_info_id", number)
        i.putExtra("ticker", ticker)
        i.putExtra("title", title)
        i.putExtra("text", text)
        i.putExtra(
            "vibrate_pattern",
            vibratePattern
        )
        // The current time in milliseconds gives each intent a distinct extra, even when every
        // other field repeats.
        i.putExtra("prevent_caching", System.currentTimeMillis())
        context.startService(i)
    }
}
