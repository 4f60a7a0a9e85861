/*
 * STAND-IN for the Play licence library's policy role (the policy that decides from licence
 * responses and keeps them, obfuscated, on the device); the library is not served by Maven Central.
 * LicenseChecker, the stand-in that always refuses, never receives a response, so this policy
 * keeps nothing and decides nothing. Written from its one caller, BaseApplication.
 */
package app.licensing

import android.content.Context

/**
 * Built by BaseApplication with the obfuscator for the values it would store.
 */
class LicensePolicy(context: Context, obfuscator: LicenseObfuscator)
