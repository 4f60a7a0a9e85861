/*
 * STAND-IN for the Sony SmartExtension utils' ExtensionUtils, under the obfuscated name the caller
 * (com.pelvofen.mailapplib.sony.ExtensionRegistration) uses; the SDK is not served by Maven
 * Central. Only the member it calls: a resource as a URI string for the host.
 */
package r4

import android.content.ContentResolver
import android.content.Context

class b_2 private constructor() {

    /** "android.resource://<package>/<resourceId>". */
    fun c(context: Context, resourceId: Int): String =
        ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.packageName + "/" + resourceId

    companion object {
        @JvmField
        val a = b_2()
    }
}
