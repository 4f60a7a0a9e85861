/*
 * STAND-IN for the Sony SmartExtension utils' RegistrationInformation, under the obfuscated name
 * its subclass (com.pelvofen.mailapplib.sony.ExtensionRegistration) uses; the SDK is not served by
 * Maven Central. What an extension tells the host when it registers: the members that subclass
 * overrides. b, d and e are the other required API versions (control, widget, sensor; which is
 * which is not visible from the subclass); a version of 0 means the API is not used.
 */
package u4

import android.content.ContentValues

abstract class f_2 {
    /** The extension's registration row (name, icons, configuration activity, key...). */
    abstract fun a(): ContentValues

    abstract fun b(): Int

    /** Required notification API version. */
    abstract fun c(): Int

    abstract fun d(): Int

    abstract fun e(): Int

    /** The rows of the extension's notification sources. */
    abstract fun f(): Array<ContentValues>
}
