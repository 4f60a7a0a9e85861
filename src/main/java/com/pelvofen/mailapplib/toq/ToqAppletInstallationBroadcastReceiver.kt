/*
 * On every broadcast, whatever its action, checks ToqManager.getInstance(context).isInstalled and
 * calls install(context) only when it is false, so broadcasts after a successful install only log.
 */
package com.pelvofen.mailapplib.toq

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import logging.Logger

/**
 * Installs the Toq applet when it is not installed yet.
 */
class ToqAppletInstallationBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        Logger.debug("DeckOfCards", "Toq Installation Broadcast receiver: $intent")
        val toq = ToqManager.getInstance(context)
        if (!toq.isInstalled) {
            Logger.info(logTag, "Toq: not installed, installing")
            toq.install(context)
        }
    }

    companion object {
        /**
         * Class-name tag used for the info log; the debug line uses a separate literal tag.
         */
        private val logTag = ToqAppletInstallationBroadcastReceiver::class.java.name
    }
}
