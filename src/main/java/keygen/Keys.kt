package keygen

import java.security.MessageDigest

/**
 * Key derivation for the app's ciphers.
 */
object Keys {
    val generator = Generator()

    class Generator {
        /**
         * The first [length] bytes of the SHA-256 of [seed] (an empty seed when null); the same seed
         * always gives the same key.
         */
        fun derive(seed: ByteArray?, length: Int): ByteArray =
            MessageDigest.getInstance("SHA-256").digest(seed ?: ByteArray(0)).copyOf(length)
    }
}
