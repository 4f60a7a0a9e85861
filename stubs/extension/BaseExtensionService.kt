/*
 * STAND-IN for the Sony SmartExtension utils' extension service (the SmartExtension SDK is not
 * served by Maven Central). No Sony host app ("Live Ware Manager") talks to it: it hands the
 * host's view-event intents to onReceiveCommand, and a registration always reports failure.
 * Written from its one subclass, com.pelvofen.mailapplib.sony.SampleExtensionService.
 */
package extension

import android.app.Service
import android.content.Intent
import android.os.IBinder
import control.ControllerBase

/**
 * [extensionKey] is the key the extension registers under with the host.
 */
abstract class BaseExtensionService(protected val extensionKey: String) : Service() {

    /** The control the host starts on the watch for this extension. */
    abstract fun createController(): ControllerBase

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * A view event of the host (the user picked an action of an event on the watch) goes to
     * onReceiveCommand; other intents are left to the subclass. Does not chain to
     * Service.onStartCommand, so onStart is not called for the same start.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        if (intent.action == VIEW_EVENT_DETAIL) {
            onReceiveCommand(intent)
        }
        return START_NOT_STICKY
    }

    /** The host's connection to the watch was lost. */
    open fun onConnectionLost() {
    }

    /** The outcome of register. */
    open fun onRegisterResult(b: Boolean) {
    }

    /** A view event: extras "action" (action_1..action_3) and "event_id". */
    open fun onReceiveCommand(intent: Intent?) {
    }

    open fun requiresRegistration(): Boolean = false

    /**
     * Registers the extension with the host if requiresRegistration ([force]: even when it was
     * registered before). There is no host here, so the result is false.
     */
    fun register(force: Boolean) {
        if (requiresRegistration()) {
            onRegisterResult(false)
        }
    }

    /** Ends the work of this start: the service stops. */
    fun release() {
        stopSelf()
    }

    companion object {
        /** The host's view-event action. */
        const val VIEW_EVENT_DETAIL = "com.sonyericsson.extras.liveware.aef.notification.VIEW_EVENT_DETAIL"
    }
}
