/*
 * Checks that an alert sent by the phone app ends up as a watch notification, and that a watch
 * button press reaches the phone's command receiver. Each test builds the sending service with
 * Robolectric and swaps its client field for a DataLayer by reflection. It then drives the service
 * until the service enqueues data puts, and hands each captured put to the receiving service's
 * onDataChanged. The DataLayer's puts list links the two halves, so a put must be enqueued before
 * delivered is called for it. The results are read from Robolectric's shadows of the notification
 * manager and of the sent broadcasts.
 */
package com.pelvofen.mailappwearlib

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.fragment.app.FragmentActivity
import app.backup.FirstRun
import app.notification.NotificationSender
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.Api
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.PendingResult
import com.google.android.gms.common.api.Result
import com.google.android.gms.common.api.Status
import com.google.android.gms.common.api.internal.BaseImplementation
import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.DataItem
import com.google.android.gms.wearable.DataItemAsset
import com.google.android.gms.wearable.PutDataRequest
import com.pelvofen.mailapplib.mobilewearcommon.Extras
import com.pelvofen.mailapplib.receiver.CommandReceiver as PhoneCommandReceiver
import com.pelvofen.mailapplib.androidnotification.WearAppReceiveService as PhoneReceiveService
import com.pelvofen.mailapplib.androidnotification.WearAppSendService as PhoneSendService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.FileDescriptor
import java.io.PrintWriter
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import sun.misc.Unsafe

/**
 * The watch app and the phone app over the Wear data layer. Both apps share the package name, so
 * both sides run in this one process; [DataLayer] carries the items one side puts to the other.
 */
@RunWith(RobolectricTestRunner::class)
class WatchAppTest {
    private val app = RuntimeEnvironment.getApplication()
    private companion object {
        // Reads Unsafe's private static theUnsafe field; its one use here is to allocate
        // DataChanges without running its constructor.
        val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as Unsafe
    }

    /** A connected client of the data layer: keeps each item put through it. */
    private class DataLayer : GoogleApiClient() {
        /**
         * A copy-on-write list, because the first test reads its size in a wait loop while entries
         * can still be added.
         */
        val puts = CopyOnWriteArrayList<PutDataRequest>()
        override fun <A : Api.AnyClient, R : Result, T : BaseImplementation.ApiMethodImpl<R, A>> enqueue(call: T): T {
            // Gets the put out of the call object through its single field of type PutDataRequest.
            // single throws if the call has no such field or more than one, so any other API call
            // made through this client fails the test.
            val field = call.javaClass.declaredFields.single { it.type == PutDataRequest::class.java }
            puts += field.apply { isAccessible = true }.get(call) as PutDataRequest
            // The call is returned without being run, so no result is ever set on it.
            return call
        }

        /** The put item as the listener service on the other side is handed it. */
        fun delivered(put: PutDataRequest): DataEventBuffer {
            // The item returns the put's uri and bytes; data!! throws if the put carried no data,
            // and the item has no assets.
            val item = object : DataItem {
                override fun getUri(): Uri = put.uri
                override fun getData(): ByteArray = put.data!!
                override fun getAssets(): Map<String, DataItemAsset> = emptyMap()
                override fun setData(data: ByteArray?): DataItem = throw UnsupportedOperationException()
                override fun freeze(): DataItem = this
                override fun isDataValid() = true
            }
            val event = object : DataEvent {
                override fun getDataItem() = item
                override fun getType() = DataEvent.TYPE_CHANGED
                override fun freeze(): DataEvent = this
                override fun isDataValid() = true
            }
            // Wraps the one TYPE_CHANGED event in a DataChanges whose events list is set directly,
            // since its constructor never ran.
            return (unsafe.allocateInstance(DataChanges::class.java) as DataChanges).also { it.events = listOf(event) }
        }

        /**
         * Reports a connected client with SUCCESS results; the register calls do nothing, so no
         * connection callback ever fires.
         */
        override fun getLooper(): Looper = Looper.getMainLooper()
        override fun isConnected() = true
        override fun isConnecting() = false
        override fun connect() {}
        override fun disconnect() {}
        override fun reconnect() {}
        override fun blockingConnect() = ConnectionResult(ConnectionResult.SUCCESS)
        override fun blockingConnect(time: Long, unit: TimeUnit) = blockingConnect()
        override fun getConnectionResult(api: Api<*>) = blockingConnect()
        override fun hasConnectedApi(api: Api<*>) = true
        override fun clearDefaultAccountAndReconnect(): PendingResult<Status> = throw UnsupportedOperationException()
        override fun dump(prefix: String, fd: FileDescriptor, writer: PrintWriter, args: Array<String>) {}
        override fun stopAutoManage(activity: FragmentActivity) {}
        override fun registerConnectionCallbacks(callbacks: ConnectionCallbacks) {}
        override fun unregisterConnectionCallbacks(callbacks: ConnectionCallbacks) {}
        override fun isConnectionCallbacksRegistered(callbacks: ConnectionCallbacks) = false
        override fun registerConnectionFailedListener(listener: OnConnectionFailedListener) {}
        override fun unregisterConnectionFailedListener(listener: OnConnectionFailedListener) {}
        override fun isConnectionFailedListenerRegistered(listener: OnConnectionFailedListener) = false
    }

    /** Puts the data layer in place of the client the service built (which finds no Play services here). */
    private fun connect(service: Any, field: String) = DataLayer().also {
        // getDeclaredField searches only the service's own class, so the named field must be
        // declared there and not inherited; otherwise it throws NoSuchFieldException.
        service.javaClass.getDeclaredField(field).apply { isAccessible = true }.set(service, it)
    }

    /** The intents the system was asked to start [service] with. */
    private fun starts(service: Class<*>) = shadowOf(app).allStartedServices.filter { it.component?.className == service.name }

    @Test
    fun twoAlertsFromThePhoneShowOnTheWatch() {
        FirstRun.ready(app)
        val phone = Robolectric.buildService(PhoneSendService::class.java).create().get()
        val layer = connect(phone, "apiClient")
        // Drops the intents recorded while the service was created, so starts() sees only those
        // made by the two sends below.
        shadowOf(app).clearStartedServices()
        NotificationSender.sendWearNotification(app, 7, 1, "New mail", "Boss", "Quarterly report", "0,200")
        // The second alert comes without a vibrate pattern.
        NotificationSender.sendWearNotification(app, 8, 2, "New mail", "Ann", "Lunch?", null)
        // Robolectric does not run started services by itself, so each recorded intent is
        // delivered by hand with startIds 1, 2 and so on.
        starts(PhoneSendService::class.java).forEachIndexed { i, start -> phone.onStartCommand(start, 0, i + 1) }
        // Polls every 20 ms for up to 10 s until both puts have arrived; on timeout the loop just
        // ends and the asserts below fail.
        val deadline = System.currentTimeMillis() + 10000
        while (layer.puts.size < 2 && System.currentTimeMillis() < deadline) Thread.sleep(20)

        val watch = Robolectric.buildService(WearAppReceiveService::class.java).create().get()
        // Replays the puts in the order they were enqueued.
        layer.puts.forEach { watch.onDataChanged(layer.delivered(it)) }

        val notifications = app.getSystemService(NotificationManager::class.java)
        assertNotNull(notifications.getNotificationChannel("WEAR_APP"))
        // Leaves out group summary notifications, keeping one notification per alert, expected in
        // send order: Boss, then Ann.
        val alerts = shadowOf(notifications).allNotifications.filter { it.flags and Notification.FLAG_GROUP_SUMMARY == 0 }
        assertEquals(listOf("Boss", "Ann"), alerts.map { it.extras.getString(Notification.EXTRA_TITLE) })
        assertEquals(listOf("WEAR_APP", "WEAR_APP"), alerts.map { it.channelId })
    }

    @Test
    fun aWatchButtonsCommandReachesThePhone() {
        // setup takes the activity through its lifecycle to the resumed state, so its views exist
        // before the click.
        val screen = Robolectric.buildActivity(WearableActivity::class.java).setup().get()
        screen.findViewById<View>(R.id.btn_snooze).performClick()
        // Builds the service from the last start intent recorded for it; last() throws if the
        // click started none.
        val watch = Robolectric.buildService(WearAppSendService::class.java, starts(WearAppSendService::class.java).last()).create()
        val layer = connect(watch.get(), "mGoogleApiClient")
        // Runs only after connect, so that any put goes through the swapped-in client.
        watch.startCommand(0, 1)

        val phone = Robolectric.buildService(PhoneReceiveService::class.java).create().get()
        // single() requires exactly one put from the command.
        phone.onDataChanged(layer.delivered(layer.puts.single()))

        val relayed = shadowOf(app).broadcastIntents.last()
        assertEquals(ComponentName(app, PhoneCommandReceiver::class.java), relayed.component)
        assertEquals(Extras.CommandReceiver.ACTION_CMD_SNOOZE(app), relayed.action)
        assertEquals(12, relayed.getIntExtra("cmd_id", -1))
    }
}
