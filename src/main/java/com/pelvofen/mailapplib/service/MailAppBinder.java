package com.pelvofen.mailapplib.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * What screens bound to MailAppService may ask of its sound player: play a sound or a spoken text
 * as a preview, and stop it. The service runs in the app's own process, so a bound screen gets
 * the player's {@link Stub} itself through {@link Stub#asInterface}.
 */
public interface MailAppBinder extends IInterface {
    /** Whether a sound or a spoken text is playing. */
    boolean isPlaying();

    /** Stops the sound and the speech. */
    void stopPlayer();

    /** Plays a sound of sound type 8 (asset), 16 (file) or 64 (URI) on the given audio stream. */
    void playSound(String path, int soundType, boolean overrideSilent, int stream);

    /** Speaks the text with the speed, pauses and pitch settings (-2 to 2, 0 normal). */
    void sendMessage(String text, int speed, int pauses, int pitch);

    /** Speaks the text with the speed, pauses and pitch settings; the same as sendMessage. */
    void playPreview(String text, int speed, int pauses, int pitch);

    /** While false, previews are not played (a recording is in progress). */
    void setPlaybackEnabled(boolean enabled);

    abstract class Stub extends Binder implements MailAppBinder {
        private static final String DESCRIPTOR = "com.pelvofen.mailapplib.service.MailAppBinder";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The player behind a binder returned by MailAppService.onBind, or null for another binder. */
        public static MailAppBinder asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof MailAppBinder ? (MailAppBinder) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
