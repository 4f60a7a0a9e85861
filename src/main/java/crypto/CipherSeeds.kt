package crypto

/**
 * The seeds HexAesCipher derives its keys from, one per kind of stored data. Whoever encrypts a
 * column and whoever decrypts it must name the same seed here.
 */
object CipherSeeds {
    /** Text columns of notification rows (data2, data3, data4, body, accessoryBody). */
    const val NOTIFICATION = "alrt_lg_snd_40_drellf_gl_4a1_5b2_90a_"

    /** userName and password of account rows. */
    const val ACCOUNT = "CIPHER_KEY_PLACEHOLDER"

    /** The message keys (_id) of msg rows, which mark messages already checked. */
    const val MESSAGE_KEY = "CIPHER_KEY_PLACEHOLDER"
}
