/*
 * STAND-IN for the Sony SmartExtension utils' RegistrationInformation; the SDK is not served by
 * Maven Central. What an extension tells the host when it registers: the members that its subclass
 * (com.pelvofen.mailapplib.sony.ExtensionRegistration) overrides. A version of 0 means the API is
 * not used.
 */
package com.sonyericsson.extras.liveware.extension.util.registration

import android.content.ContentValues

abstract class RegistrationInformation {
    /** The extension's registration row (name, icons, configuration activity, key...). */
    abstract fun getExtensionRegistrationConfiguration(): ContentValues

    abstract fun getRequiredControlApiVersion(): Int

    abstract fun getRequiredNotificationApiVersion(): Int

    abstract fun getRequiredSensorApiVersion(): Int

    abstract fun getRequiredWidgetApiVersion(): Int

    /** The rows of the extension's notification sources. */
    abstract fun getSourceRegistrationConfigurations(): Array<ContentValues>
}
