package security

import charsets.CharsetConstants
import crypto.HexAesCipher
import keygen.Keys
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * Enciphers the device id before it is stored: AES with the key that [HexAesCipher] derives from
 * [SEED], in hex, so `HexAesCipher.decrypt(context, SEED, stored)` gives the id back.
 */
object UuidCipher {
    private const val SEED = "com.obtetra.keys.key_uuid"

    fun encrypt(uuid: String): String {
        val key = SecretKeySpec(Keys.generator.derive(SEED.toByteArray(CharsetConstants.charset), 16), "AES")
        val cipher = Cipher.getInstance("AES")
        cipher.init(Cipher.ENCRYPT_MODE, key)
        return HexAesCipher.bytesToHex(cipher.doFinal(uuid.toByteArray(CharsetConstants.charset)))
    }
}
