package app.text

import java.util.Locale

/**
 * Display titles for sound files.
 */
object NameFormatter {
    /**
     * A file name as a title: underscores become spaces and each word starts upper-case, so
     * "door_bell" gives "Door Bell". Anything else, an extension included, is kept.
     */
    fun format(name: String): String =
        name.split('_').joinToString(" ") { word ->
            word.replaceFirstChar { it.titlecase(Locale.getDefault()) }
        }
}
