package device.identity

import android.annotation.SuppressLint
import android.content.Context
import android.preference.PreferenceManager
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Log
import security.UuidCipher
import java.util.UUID

/**
 * Once a value is stored, every later call returns it unchanged, without reading the Android ID or
 * IMEI and without calling the cipher.
 */
object DeviceIdentity {
    private val logTag: String = this::class.java.name

    /**
     * Retrieve android ID from system.
     */
    private fun getAndroidId(context: Context): String? {
        var androidId: String? = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

        //  watch out for empty IDs and a known problematic one
        if (TextUtils.isEmpty(androidId) || androidId == "9774d56d682e549c") {
            Log.w(logTag, "Problem with manufacturer's Android ID: $androidId")
            androidId = null
        }
        Log.i(logTag, "getAndroidId(): android id is: $androidId")
        return androidId
    }

    /**
     * This function runs when all else fails (failsafe)
     */
    private fun generateFailsafeId(): String {
        // A new value on each call; it stays the same across calls only because getUniqueId stores
        // it.
        val id: String = UUID.randomUUID().toString()
        Log.i(logTag, "getAndroidId(): client produced failsafe ID of: $id")
        return id
    }

    /**
     * Retrieve IMEI
     * @param telephonyManager TelephonyManager to query, may be null
     */
    @SuppressLint("MissingPermission")
    private fun getImei(telephonyManager: TelephonyManager?): String? {
        val imei: String?
        if (telephonyManager == null) {
            Log.e(logTag, "getImei(): telephony manager null")
            imei = null
        } else {
            imei = telephonyManager.getDeviceId()
            Log.i(logTag, "getImei(): imei is: $imei")
        }
        return imei
    }

    /**
     * Must read the same preference key that storeUuid writes.
     */
    private fun loadStoredUuid(context: Context): String? {
        val id = PreferenceManager.getDefaultSharedPreferences(context)
               .getString("com.obtetra.keys.key_uuid", null)
        return id
    }

    private fun storeUuid(context: Context, uuid: String?) {
        PreferenceManager.getDefaultSharedPreferences(context)
              .edit()
              .putString("com.obtetra.keys.key_uuid", uuid)
              .apply()
    }

    /**
     * Returns a unique, anonymous ID for this device. This method favors using the
     * value stored in shared preferences but will fall back to something else if
     * non-existent, based on the following rules:
     *
     * 1. Look in shared preferences first to see if something has been stored here.
     * 2. If one is found, return whatever was stored.
     * 3. If none is found, it means this is our first time here, we should create one:
     * 3.1 Attempt to retrieve the Android ID from the OS
     * 3.2 If we can't, attempt to retrieve the IMEI from the OS
     * 3.3 If we can't, just construct a random UUID
     * 4. No matter where the final ID came from, encrypt it (it is kept as is if
     * encryption fails) and store it in a shared preference for future use.
     * 5. Return the ID that we found or created
     *
     * @param context
     * @return a unique ID that can be used in future work.
     */
    @SuppressLint("MissingPermission")
    fun getUniqueId(context: Context): String? {
        // if the uuid already exists, return it
        var uuid = loadStoredUuid(context)
        // Null and an empty string both count as missing, so an empty stored value is replaced on
        // the next call.
        val isNew = TextUtils.isEmpty(uuid)
        if (isNew) {
            // ----- IF NO ID IS FOUND -----
            uuid = getAndroidId(context)
            // getAndroidId already turns the empty and rejected values into null, so only a usable
            // Android ID skips the IMEI step.
            if (TextUtils.isEmpty(uuid)) {
                // ----- UNLESS UNABLE TO RETRIEVE FROM MANUFACTURER -----
                // ----- QUERY IMEI -----
                val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                uuid = getImei(telephonyManager)
                // A null or empty IMEI falls through to a random UUID, so this branch always ends
                // with a non-empty value.
                if (TextUtils.isEmpty(uuid)) {
                    // ----- UNLESS UNABLE TO RETRIEVE FROM CARRIER-----
                    // ----- FAILSAFE TO GENERATED UNIQUE ID -----
                    uuid = generateFailsafeId()
                }
            }

            // ----- ENCRYPT ID -----
            var encrypted: String?
            try {
                // The !! holds because every branch above leaves a non-empty string. If encryption
                // throws, the plain ID is stored instead, so a stored value may be either
                // ciphertext or a raw ID.
                encrypted = UuidCipher.encrypt(uuid!!)
            } catch (e: Exception) {
                Log.e(logTag, "Could not encrypt unique ID")
                encrypted = uuid
            }
            uuid = encrypted

            // ----- STORE NEWLY GENERATED TOKEN -----
            storeUuid(context, uuid)
        }
        // The stored form is returned as is and not decrypted, so callers get the same string on
        // the first call and on later calls.
        return uuid
    }
}
