package receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import logging.Logger

/**
 * Registered by ToqManager for the Toq app's state broadcasts (Bluetooth on/off, watch
 * paired/unpaired, connected/disconnected). Each state change is logged; ToqManager itself
 * reconnects on its five-minute refresh.
 */
class ToqStateReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        Logger.info(TAG, "Toq state: " + intent.action)
    }

    companion object {
        private val TAG = ToqStateReceiver::class.java.name
    }
}
