/*
 * Turns stored setting values into display text, string resource ids and notification icon
 * resource ids. Every mapper falls back to a default for unknown input, except iconResIdAt, which
 * throws for an out-of-range position.
 */
package app.backup

object OptionLabels {
    @JvmStatic
    fun toIntervalLabel(interval: Int): String {
        return when (interval) {
            60000 -> "1 min"
            120000 -> "2 mins"
            600000 -> "10 mins"
            else -> "5 mins"
        }
    }

    @JvmStatic
    fun toIntervalText(interval: Int): String {
        return when (interval) {
            60000 -> "1 min"
            120000 -> "2 mins"
            600000 -> "10 mins"
            else -> "5 mins"
        }
    }

    @JvmStatic
    fun iconResIds(): ArrayList<Int> {
        val iconIds = ArrayList<Int>(32)
        iconIds.add(DrawableIds.ic_not_exclamation)
        iconIds.add(DrawableIds.ic_not_chat)
        iconIds.add(DrawableIds.ic_not_audio)
        iconIds.add(DrawableIds.ic_not_exchange2)
        iconIds.add(DrawableIds.ic_not_gmail2)
        iconIds.add(DrawableIds.ic_not_aol2)
        iconIds.add(DrawableIds.ic_not_aim2)
        iconIds.add(DrawableIds.ic_not_yahoo2)
        iconIds.add(DrawableIds.ic_not_hotmail2)
        iconIds.add(DrawableIds.ic_not_icloud2)
        iconIds.add(DrawableIds.ic_not_other2)
        iconIds.add(DrawableIds.ic_not_3652)
        iconIds.add(DrawableIds.ic_list_exchange2)
        iconIds.add(DrawableIds.ic_list_gmail2)
        iconIds.add(DrawableIds.ic_list_aol2)
        iconIds.add(DrawableIds.ic_list_aim2)
        iconIds.add(DrawableIds.ic_list_yahoo2)
        iconIds.add(DrawableIds.ic_list_hotmail2)
        iconIds.add(DrawableIds.ic_list_icloud2)
        iconIds.add(DrawableIds.ic_list_other2)
        iconIds.add(DrawableIds.ic_list_3652)
        return iconIds
    }

    @JvmStatic
    fun iconResIdAt(position: Int): Int {
        return iconResIds()[position]
    }

    @JvmStatic
    fun toLengthStringRes(length: Int): Int {
        return when (length) {
            1 -> StringIds.long_string
            2 -> StringIds.short_short
            else -> StringIds.short_string
        }
    }

    object PriorityMapper {
        @JvmStatic
        fun toPriorityRes(priority: Int): Int {
            return when (priority) {
                2 -> StringIds.highest
                1 -> StringIds.high
                0 -> StringIds.normal
                -1 -> StringIds.low
                -2 -> StringIds.lowest
                else -> StringIds.normal
            }
        }
    }

    object VisibilityMapper {
        @JvmStatic
        fun toVisibilityRes(visibility: Int): Int {
            return when (visibility) {
                -1 -> StringIds.visibility_secret
                0 -> StringIds.visibility_private
                else -> StringIds.visibility_public
            }
        }

        @JvmStatic
        fun toHintVisibilityRes(visibility: Int): Int {
            return when (visibility) {
                -1 -> StringIds.hint_visibility_secret
                0 -> StringIds.hint_visibility_private
                else -> StringIds.hint_visibility_public
            }
        }
    }
}
