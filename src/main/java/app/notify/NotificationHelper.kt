/*
 * Creates the app's notification channels and the status-bar notification shown while mail
 * monitoring runs. The monitor notification uses its own silent, minimum-importance, secret
 * channel, registered each time the notification is built. The main channel id carries a version
 * number kept in preferences: deleteChannel removes the current channel and bumps the version, so
 * the next createChannel registers a fresh channel with the current LED preferences. getChannelId
 * forms that id for every caller here.
 */
package app.notify

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import app.backup.AppConfig
import app.backup.DrawableIds
import app.prefs.PreferenceHelper
import com.pelvofen.mailapplib.service.mail.MailAppServiceStarter

object NotificationHelper
{
    @JvmStatic
    fun buildMonitorNotification(context: Context) : Notification
    {
        // Registering an already existing channel id does not reset it, so this can run on every
        // build.
        var channel = NotificationChannel(
            AppConfig.foregroundChannelId,
            AppConfig.serviceName,
            NotificationManager.IMPORTANCE_MIN)

        channel.setSound(null, null)
        channel.setShowBadge(false)
        channel.lockscreenVisibility = Notification.VISIBILITY_SECRET

        // The monitor notification (Status Bar) wakes up the receiver if tapped.

        val componentName = ComponentName(context, MailAppServiceStarter::class.java)

        val intent = Intent(context, MailAppServiceStarter::class.java)
            .setComponent(componentName)
            .setAction(AppConfig.serviceAction)

        // Tapping sends this immutable broadcast, with the service action, to the starter
        // receiver; request code 0 is used.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE)

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)



        // Uses the foreground channel id registered above, so the channel exists before the
        // notification is posted.
        var builder = NotificationCompat.Builder(context, AppConfig.foregroundChannelId)
            .setContentTitle("Monitoring for mail")
            .setNumber(0)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setVisibility(NotificationCompat.VISIBILITY_SECRET)
            .setContentIntent(pendingIntent)
            .setSmallIcon(DrawableIds.ic_launcher_small_icon)

        val notification = builder.build()

        return notification
    }

    @JvmStatic
    fun createChannel(context: Context)
    {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = buildChannel(context)
        // Registers the channel under the current versioned id from getChannelId.
        notificationManager.createNotificationChannel(channel)
    }


    @JvmStatic
    fun deleteChannel(context: Context)
    {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A created channel's lights and color cannot be changed by the app afterwards, so the old
        // id is deleted and the version bumped; the next createChannel then gets a new id with new
        // settings.
        notificationManager.deleteNotificationChannel(getChannelId(context))
        incrementChannelVersion(context)
    }


    private fun buildChannel(context: Context): NotificationChannel
    {
        val channelId = getChannelId(context)

        val channel = NotificationChannel(
            channelId,
            AppConfig.appName,
            NotificationManager.IMPORTANCE_HIGH)
        channel.setShowBadge(false)

        channel.setSound(null, null)

        configureLed(context, channel)
        return channel
    }


    @JvmStatic
    fun getChannelId(context: Context?): String
    {
        val prefs = PreferenceHelper.getPreferences(context)
        // Example: with no stored version the id is the main channel id followed by "_1"; after
        // one deleteChannel it ends in "_2".
        val version = prefs.getInt("notification_channel_version", 1)
        val channelId = AppConfig.mainChannelId + "_" + version

        Log.d(NotificationHelper::class.java.name, "Channel Id: $channelId")

        return channelId
    }


    private fun incrementChannelVersion(context: Context)
    {
        // A new channel version gives a brand new channel id.

        val prefs = PreferenceHelper.getPreferences(context)
        // Same default of 1 as getChannelId, so the first increment stores 2.
        var version = prefs.getInt("notification_channel_version", 1)
        ++version
        prefs.edit().putInt("notification_channel_version", version).apply()
    }


    private fun configureLed(context: Context, channel: NotificationChannel)
    {
        val prefs = PreferenceHelper.getPreferences(context)

        // Lights stay off unless "led" is true, and the color is set only when they are on.
        val ledPref = prefs.getBoolean("led", false)

        Log.i("", "Setting channel LED ON to : $ledPref")
        channel.enableLights(ledPref)

        if (ledPref)
        {
            val ledColorPref = prefs.getInt("led_color", -16777012) // 0xFF0000CC == DEFAULT == blue
            Log.i("", "Setting channel LED color: $ledColorPref")
            channel.lightColor = ledColorPref
        }
    }
}
