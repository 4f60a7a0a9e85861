/*
 * STAND-IN for the Sony SmartExtension utils' ExtensionUtils; the SDK is not served by Maven
 * Central. Only the member com.pelvofen.mailapplib.sony.ExtensionRegistration calls: a resource as a
 * URI string for the host.
 */
package com.sonyericsson.extras.liveware.extension.util

import android.content.ContentResolver
import android.content.Context

object ExtensionUtils {

    /** "android.resource://<package>/<resourceId>". */
    @JvmStatic
    fun getUriString(context: Context, resourceId: Int): String =
        ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.packageName + "/" + resourceId
}
