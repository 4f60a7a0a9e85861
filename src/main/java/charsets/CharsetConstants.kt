package charsets

import java.nio.charset.Charset

/**
 * The charset text is turned into bytes with before it is enciphered.
 */
object CharsetConstants {
    val charset: Charset = Charsets.UTF_8
}
