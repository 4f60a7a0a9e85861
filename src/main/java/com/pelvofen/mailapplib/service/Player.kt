/*
 * Keeps a single lazily created instance that plays alert sounds through a MediaPlayer and speaks
 * text through a TextToSpeech engine. The engine is built on the first speak call, and that
 * request waits in pendingSpeech until initialisation reports back. The synchronized entry points
 * are playSound, speak and halt. Direct callers such as AlertController use them, and so does the
 * in-process binder. Each start and end of playback is reported to the one PlaybackListener. The
 * phone-state listener and halt both cut the sound and the speech together.
 */
package com.pelvofen.mailapplib.service

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import logging.Logger
import java.io.File
import java.util.Locale

/**
 * The app's one sound player: alert sounds (sound type 8 asset, 16 file, 64 URI) and spoken texts
 * (text-to-speech). A phone call pauses it: what plays is stopped and nothing new starts until
 * the call ends. Its [binder] is what MailAppService hands to bound screens for previews.
 */
class Player private constructor(context: Context) {
    /** Told when playback starts and when it ends. */
    interface PlaybackListener {
        /**
         * Receives true when a sound or a spoken text starts and false when it ends or is stopped.
         */
        fun onPlaybackChanged(isPlaying: Boolean)
    }

    /**
     * The application context is kept so that the singleton does not hold on to whichever screen
     * first created it.
     */
    private val context: Context = context.applicationContext
    private val audioManager = this.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Only one listener is kept; setCallback replaces any earlier one, and passing null removes
     * it.
     */
    private var callback: PlaybackListener? = null
    private var mediaPlayer: MediaPlayer? = null
    private var tts: TextToSpeech? = null
    /**
     * Stays false until the engine's init callback reports SUCCESS.
     */
    private var ttsReady = false
    /**
     * Holds only the latest request that is waiting for the engine, so a newer request made before
     * initialisation overwrites an older one.
     */
    private var pendingSpeech: Runnable? = null
    /**
     * Set by speakNow and cleared by spoken or halt. The MediaPlayer has no way to report speech,
     * so this flag covers it.
     */
    private var speaking = false
    /**
     * Gates only requests arriving through the binder; direct playSound and speak calls ignore it.
     */
    private var playbackEnabled = true
    private var phoneStateListener: PhoneStateListener? = null

    /** True while a phone call is ringing or going on. */
    @Volatile
    var isPaused = false
        private set

    /** True while a sound plays or a text is spoken. */
    val isActive: Boolean
        @Synchronized get() = mediaPlayer?.isPlaying == true || speaking

    val binder: IBinder = object : MailAppBinder.Stub() {
        override fun isPlaying(): Boolean = isActive

        override fun stopPlayer() = halt()

        // Previews pass a volume of -1, so they play at the stream's own volume.
        override fun playSound(path: String?, soundType: Int, overrideSilent: Boolean, stream: Int) {
            if (playbackEnabled) {
                this@Player.playSound(path, soundType, overrideSilent, stream, -1)
            }
        }

        // The stream is read from the preferences on every call, so a changed setting applies to
        // the next preview.
        override fun sendMessage(text: String?, speed: Int, pauses: Int, pitch: Int) {
            if (playbackEnabled && text != null) {
                speak(text, speed, pauses, pitch, streamFromPrefs())
            }
        }

        override fun playPreview(text: String?, speed: Int, pauses: Int, pitch: Int) =
            sendMessage(text, speed, pauses, pitch)

        // Disabling also halts whatever is playing; enabling again does not restart anything.
        override fun setPlaybackEnabled(enabled: Boolean) {
            playbackEnabled = enabled
            if (!enabled) {
                halt()
            }
        }
    }

    fun setCallback(callback: PlaybackListener?) {
        this.callback = callback
    }

    /** Pauses the player during phone calls; needs READ_PHONE_STATE. */
    @Suppress("DEPRECATION")
    fun listenForPhoneState() {
        // Repeated calls register only one listener.
        if (phoneStateListener != null) {
            return
        }
        val listener = object : PhoneStateListener() {
            override fun onCallStateChanged(state: Int, phoneNumber: String?) {
                // Ringing and off-hook both count as paused, and going back to idle clears the
                // flag.
                isPaused = state != TelephonyManager.CALL_STATE_IDLE
                if (isPaused) {
                    halt()
                }
            }
        }
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        tm.listen(listener, PhoneStateListener.LISTEN_CALL_STATE)
        phoneStateListener = listener
    }

    /**
     * Plays one sound on [stream]. Unless [overrideSilent], nothing plays while the ringer is
     * silent or on vibrate. [volume] 0 to the stream's maximum sets the player's loudness
     * relative to that maximum; -1 plays at the stream's own volume.
     */
    @Synchronized
    fun playSound(path: String?, soundType: Int, overrideSilent: Boolean, stream: Int, volume: Int) {
        // A null or empty path returns without any callback.
        if (isPaused || path.isNullOrEmpty()) {
            return
        }
        // Vibrate mode is treated like silent here, because anything other than normal blocks
        // playback.
        if (!overrideSilent && audioManager.ringerMode != AudioManager.RINGER_MODE_NORMAL) {
            Logger.info(TAG, "Ringer silent: not playing $path")
            return
        }
        // Stopping the previous sound first keeps at most one MediaPlayer alive.
        stopSound()
        val player = MediaPlayer()
        try {
            when (soundType) {
                // The asset descriptor is closed by use once setDataSource returns, and
                // MediaPlayer keeps its own duplicate.
                8 -> context.assets.openFd(path).use { fd ->
                    player.setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
                }
                16 -> player.setDataSource(File(path).absolutePath)
                64 -> player.setDataSource(context, Uri.parse(path))
                else -> {
                    // An unknown sound type releases the fresh player and plays nothing.
                    player.release()
                    return
                }
            }
            player.setAudioAttributes(attributesFor(stream))
            if (volume >= 0) {
                // Worked example: volume 5 on a stream whose maximum is 7 gives a gain of 5/7 ≈
                // 0.71. A volume above the maximum clamps to 1, and the floor of 1 avoids dividing
                // by zero.
                val max = audioManager.getStreamMaxVolume(stream).coerceAtLeast(1)
                val level = (volume.toFloat() / max).coerceIn(0f, 1f)
                player.setVolume(level, level)
            }
            player.setOnCompletionListener { finished(it) }
            // Returning true marks the error as handled, so the completion listener is not called
            // a second time.
            player.setOnErrorListener { mp, _, _ -> finished(mp); true }
            // Preparation is synchronous and blocks the caller. If it fails, the catch releases
            // the player.
            player.prepare()
            player.start()
            // The player is stored only after start succeeded, so isActive never sees a half-built
            // player.
            mediaPlayer = player
            callback?.onPlaybackChanged(true)
        } catch (e: Exception) {
            Logger.error(TAG, "Cannot play $path: " + e.message)
            player.release()
        }
    }

    /**
     * Speaks [text] on [stream]. Speed and pitch -2..2 give rates 0.5, 0.75, 1, 1.5, 2; pauses
     * -2..2 give 100, 250, 500, 1000 or 2000 ms of silence between sentences.
     */
    @Synchronized
    fun speak(text: String, speed: Int, pauses: Int, pitch: Int, stream: Int) {
        if (isPaused || text.isBlank()) {
            return
        }
        val job = Runnable { speakNow(text, speed, pauses, pitch, stream) }
        val engine = tts
        if (engine != null && ttsReady) {
            job.run()
            return
        }
        pendingSpeech = job
        if (engine == null) {
            // The engine is created once; later calls made before it is ready only replace
            // pendingSpeech.
            tts = TextToSpeech(context) { status -> onTtsReady(status) }
        }
    }

    @Synchronized
    private fun onTtsReady(status: Int) {
        ttsReady = status == TextToSpeech.SUCCESS
        if (!ttsReady) {
            Logger.error(TAG, "Text-to-speech not available")
            pendingSpeech = null
            return
        }
        tts!!.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) {}

            override fun onDone(utteranceId: String?) {
                // Only the last sentence's completion ends the speech. Earlier sentences and
                // silences are ignored, while an error on any utterance ends it.
                if (utteranceId == LAST_UTTERANCE) spoken()
            }

            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String?) {
                spoken()
            }
        })
        pendingSpeech?.run()
        pendingSpeech = null
    }

    private fun speakNow(text: String, speed: Int, pauses: Int, pitch: Int, stream: Int) {
        val engine = tts ?: return
        engine.language = Locale.getDefault()
        engine.setSpeechRate(rate(speed))
        engine.setPitch(rate(pitch))
        val params = Bundle()
        params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, stream)
        // The text is split after ., !, ? or a newline followed by whitespace. For example, "Hi.
        // New mail!" gives "Hi." and "New mail!". Non-blank text always yields at least one
        // sentence.
        val sentences = text.split(Regex("(?<=[.!?\\n])\\s+")).filter { it.isNotBlank() }
        // Worked example: pauses 1 gives index 3, which is 1000 ms. Out-of-range settings clamp to
        // 100 or 2000 ms.
        val pause = PAUSES_MS[(pauses + 2).coerceIn(0, 4)]
        speaking = true
        callback?.onPlaybackChanged(true)
        for ((i, sentence) in sentences.withIndex()) {
            val last = i == sentences.size - 1
            // QUEUE_ADD appends after anything already queued. The ids run s0, s1 and so on, with
            // "last" marking the final sentence.
            engine.speak(sentence, TextToSpeech.QUEUE_ADD, params, if (last) LAST_UTTERANCE else "s$i")
            if (!last) {
                engine.playSilentUtterance(pause, TextToSpeech.QUEUE_ADD, "p$i")
            }
        }
    }

    @Synchronized
    private fun spoken() {
        speaking = false
        callback?.onPlaybackChanged(false)
    }

    @Synchronized
    private fun finished(player: MediaPlayer) {
        player.release()
        // The identity check leaves the field alone if a newer player has already replaced this
        // one.
        if (mediaPlayer === player) {
            mediaPlayer = null
        }
        callback?.onPlaybackChanged(false)
    }

    /** Whether there is something to stop: always when [force], else while playing. */
    fun shouldStop(force: Boolean): Boolean = force || isActive

    /** Stops the sound and the speech. */
    @Synchronized
    fun halt() {
        // The state is captured before stopping, because isActive turns false afterwards; the
        // listener hears false only if something actually stopped.
        val wasActive = isActive
        stopSound()
        // Dropping this cancels speech that is still waiting for the engine to initialise.
        pendingSpeech = null
        if (speaking) {
            tts?.stop()
            speaking = false
        }
        if (wasActive) {
            callback?.onPlaybackChanged(false)
        }
    }

    /** Stops everything, as [halt]. */
    fun stopAll() = halt()

    /** Frees the media player and the speech engine; called when the service ends. */
    @Suppress("DEPRECATION")
    @Synchronized
    fun releaseResources() {
        stopSound()
        // The engine is nulled and marked not ready, so the next speak call builds a new one.
        tts?.shutdown()
        tts = null
        ttsReady = false
        phoneStateListener?.let {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            tm.listen(it, PhoneStateListener.LISTEN_NONE)
        }
        // Clearing the field lets listenForPhoneState register a listener again.
        phoneStateListener = null
    }

    private fun stopSound() {
        mediaPlayer?.let {
            try {
                // stop throws IllegalStateException when the player is in a state that does not
                // allow stopping; release still runs after it.
                it.stop()
            } catch (e: IllegalStateException) {
                // not started
            }
            it.release()
        }
        mediaPlayer = null
    }

    private fun streamFromPrefs(): Int =
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(context)
            .getInt("audio_stream", AudioManager.STREAM_NOTIFICATION)

    companion object {
        private val TAG = Player::class.java.name
        private const val LAST_UTTERANCE = "last"
        private val RATES = floatArrayOf(0.5f, 0.75f, 1f, 1.5f, 2f)
        private val PAUSES_MS = longArrayOf(100, 250, 500, 1000, 2000)

        @Volatile
        private var instance: Player? = null

        @Synchronized
        fun getInstance(context: Context): Player =
            instance ?: Player(context).also { instance = it }

        // Maps a setting of -2..2 to indices 0..4. For example, 1 gives a rate of 1.5, and
        // out-of-range settings clamp to 0.5 or 2.
        private fun rate(setting: Int): Float = RATES[(setting + 2).coerceIn(0, 4)]

        /** Audio attributes that route a sound to the AudioManager [stream]. */
        @Suppress("DEPRECATION")
        private fun attributesFor(stream: Int): AudioAttributes =
            AudioAttributes.Builder().setLegacyStreamType(stream).build()
    }
}
