/*
 * STAND-IN for the Sony SmartExtension utils' control extension base (the SmartExtension SDK is
 * not served by Maven Central): the control the host would run on the watch screen. There is no
 * host here, so nothing starts one. Written from its callers, extension.BaseExtensionService and
 * com.pelvofen.mailapplib.sony.ExtensionController.
 */
package control

import android.content.Context

abstract class ControllerBase(protected val context: Context)
