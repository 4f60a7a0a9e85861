package crypto

import android.content.Context
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import keygen.Keys
import charsets.CharsetConstants

object HexAesCipher {
    private val logTag: String = this::class.java.name

    private fun deriveKey(masterSeed: ByteArray?): ByteArray {
        // Sixteen key bytes give AES-128. The same seed always gives the same key, so decrypt
        // needs the seed that was used to encrypt.
        val secret = Keys.generator.derive(masterSeed, 16)
        val key = SecretKeySpec(secret, "AES")
        return key.encoded
    }

    private fun appendHexByte(buffer: StringBuffer, b: Byte) {
        // The high nibble is written first. The mask removes sign extension: byte -1 becomes int
        // -1, stays -1 after the shift, and masks to 15, so it prints "FF".
        buffer.append("0123456789ABCDEF"[b.toInt() shr 4 and 0x0F])
        buffer.append("0123456789ABCDEF"[b.toInt() and 0x0F])
    }

    /**
     * Decrypts data using the provided AES key
     * @param key AES key with which to decrypt
     * @param data Data to be decrypted
     */
    private fun decryptAes(key: ByteArray, data: ByteArray): ByteArray {
        val secret: SecretKey = SecretKeySpec(key, "AES")
        // Both directions use the bare "AES" transformation, so mode and padding come from the
        // provider default and only stay matched while the two strings are equal.
        val cipher = Cipher.getInstance("AES")
        cipher.init(Cipher.DECRYPT_MODE, secret)
        return cipher.doFinal(data)
    }

    private fun deriveKeyFromContext(context: Context?, masterSeed: ByteArray?): ByteArray {
        return deriveKey(masterSeed)
    }

    /**
     * Encrypts data using the provided AES key
     * @param key AES key with which to encrypt
     * @param data Data to be encrypted
     */
    private fun encryptAes(key: ByteArray, data: ByteArray): ByteArray {
        val secret: SecretKey = SecretKeySpec(key, "AES")
        val cipher = Cipher.getInstance("AES")
        cipher.init(Cipher.ENCRYPT_MODE, secret)
        return cipher.doFinal(data)
    }

    /**
     * Decrypt data using the provided string as a seed
     * @param context Context in which the decryption will take place
     * @param seed String with which to decrypt
     * @param encrypted Hex data to be decrypted
     */
    fun decrypt(context: Context, seed: String, encrypted: String): String {
        val clearBytes = decryptAes(deriveKeyFromContext(context, seed.toByteArray(CharsetConstants.charset)), hexToBytes(encrypted))
        return String(clearBytes, CharsetConstants.charset)
    }

    /**
     * Encrypt a given string
     * @param context Context in which the encryption will take place
     * @param seed String with which to encrypt
     * @param cleartext Text to be encrypted
     * @return the encrypted data as a hex string
     */
    fun encrypt(context: Context, seed: String, cleartext: String): String {
        val cipherBytes = encryptAes(deriveKeyFromContext(context, seed.toByteArray(CharsetConstants.charset)), cleartext.toByteArray(CharsetConstants.charset))
        return bytesToHex(cipherBytes)
    }

    /**
     * Converts a string representation of a byte array into a byte array
     * @param hexString Hex string with which to operate
     */
    fun hexToBytes(hexString: String): ByteArray {
        // Digits are parsed in pairs and a trailing odd digit is ignored: "0A1" gives one byte,
        // 10, and "FF" gives byte -1. Non-hex text throws NumberFormatException.
        val bytes = ByteArray(hexString.length / 2)
        for (i in bytes.indices) {
            bytes[i] = hexString.substring(2 * i, 2 * i + 2).toInt(16).toByte()
        }
        return bytes
    }

    /**
     * Converts a byte array into string form
     * @param bytes Bytes that will be converted
     * @return a string representation of the given byte array
     */
    fun bytesToHex(bytes: ByteArray?): String {
        // Null gives an empty string. Otherwise the output is uppercase with two characters per
        // byte, which hexToBytes reads back.
        if (bytes == null) {
            return ""
        }
        val buffer = StringBuffer(bytes.size * 2)
        for (b in bytes) {
            appendHexByte(buffer, b)
        }
        return buffer.toString()
    }
}
