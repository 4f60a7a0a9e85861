/*
 * Wraps a broadcast receiver that the caller registers dynamically for the update action and
 * relays each matching intent to one callback. register must precede unregister, which clears the
 * callback before removing the receiver.
 */
package app.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import app.backup.AppConfig

class IntentActionReceiver : BroadcastReceiver()
{
    private var listener: IntentCallback? = null

    // Callback for the received update action:
    interface IntentCallback
    {
        fun onAction(intent: Intent?)
    }

    fun register(context: Context, listener: IntentCallback?)
    {
        this.listener = listener
        val filter = IntentFilter(AppConfig.updateAction)

        // From API 33 the receiver is registered as not exported, so other apps' broadcasts are
        // not delivered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED)
        }
        else
        {
            context.registerReceiver(this, filter)
        }
    }

    fun unregister(context: Context)
    {
        listener = null
        context.unregisterReceiver(this)
    }

    override fun onReceive(context: Context, intent: Intent)
    {
        // Intents without an action are ignored.
        val action = intent.action ?: return

        when
        {
            action == AppConfig.updateAction -> listener?.onAction(intent)
        }
    }

}
