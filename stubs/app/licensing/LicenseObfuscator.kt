/*
 * STAND-IN for the Play licence library's obfuscator role (it hides the licence values the policy
 * stores); the library is not served by Maven Central. The stand-in policy stores nothing, so
 * there is nothing to obfuscate. Written from its one caller, BaseApplication.
 */
package app.licensing

/**
 * Key material: the build's salt (AppConfig.licenseSalt), the package name and the device id.
 */
class LicenseObfuscator(salt: ByteArray?, packageName: String, deviceId: String)
