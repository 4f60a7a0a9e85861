package com.pelvofen.mailapplib.service

import android.content.ContentValues
import android.content.Context
import android.media.AudioManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.TextUtils
import androidx.preference.PreferenceManager
import app.alerts.AlertDatabase
import logging.Logger

/**
 * Plays an alert row (mail, SMS, battery or data alert): its vibration pattern, its sound through
 * the [Player], and the spoken text when text-to-speech is on.
 */
class AlertController private constructor(context: Context) {
    private val context: Context = context.applicationContext

    /**
     * [alert] is the alert row (soundType, soundFile, overrideSilent, overrideVolume, volume, ttsOn,
     * ttsSpeed, ttsPauses, ttsPitch), [vibrate] its vibrate row (pattern, comma-separated
     * milliseconds) and [ttsText] the text to speak. Sound type 2 is silent and 32 speaks only.
     */
    fun playAlert(alert: ContentValues, vibrate: ContentValues, ttsText: String) {
        val overrideSilent = alert.getAsInteger("overrideSilent") == 1
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val pattern = vibrate.getAsString("pattern")
        if (alert.getAsInteger("vibrateOnSound") != 0 && !TextUtils.isEmpty(pattern) && (overrideSilent || audio.ringerMode != AudioManager.RINGER_MODE_SILENT)) {
            vibrate(AlertDatabase.AlertSettingsReader.parseLongList(pattern!!))
        }
        val player = Player.getInstance(context)
        val stream = PreferenceManager.getDefaultSharedPreferences(context)
            .getInt("audio_stream", AudioManager.STREAM_NOTIFICATION)
        val soundType = alert.getAsInteger("soundType") ?: 2
        if (soundType == 8 || soundType == 16 || soundType == 64) {
            val volume = if (alert.getAsInteger("overrideVolume") == 1) alert.getAsInteger("volume") ?: -1 else -1
            player.playSound(alert.getAsString("soundFile"), soundType, overrideSilent, stream, volume)
        }
        if (soundType == 32 || alert.getAsInteger("ttsOn") == 1) {
            if (overrideSilent || audio.ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                player.speak(
                    ttsText, alert.getAsInteger("ttsSpeed") ?: 0, alert.getAsInteger("ttsPauses") ?: 0,
                    alert.getAsInteger("ttsPitch") ?: 0, stream
                )
            } else {
                Logger.info(TAG, "Ringer silent: not speaking")
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun vibrate(pattern: LongArray) {
        if (pattern.isEmpty()) {
            return
        }
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator? ?: return
        vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1))
    }

    companion object {
        private val TAG = AlertController::class.java.name

        @Volatile
        private var instance: AlertController? = null

        @Synchronized
        fun getInstance(context: Context): AlertController =
            instance ?: AlertController(context).also { instance = it }
    }
}
