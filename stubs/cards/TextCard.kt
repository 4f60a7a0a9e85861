/*
 * STAND-IN for the Qualcomm Toq "Deck of Cards" SDK (not served by Maven Central), under the
 * renamed package the app uses. Written from the app's callers only (toq.ToqManager).
 */
package cards

import android.os.Parcel
import android.os.Parcelable

/**
 * A card of title, subject and message lines, with the menu options the watch offers on it.
 * Parcelled with all its fields, so a stored deck keeps its cards.
 */
class TextCard(
    cardId: String,
    private var titleText: String?,
    private var timeMillis: Long,
    private var subjectText: String?,
    private var messageText: Array<out String?>?
) : Card(cardId) {
    private var removable = false
    private var menuOptions: Array<String?>? = null
    private var showDivider = false

    fun setRemovable(removable: Boolean) {
        this.removable = removable
    }

    fun setMenuOptions(menuOptions: Array<String?>) {
        this.menuOptions = menuOptions
    }

    fun setShowDivider(showDivider: Boolean) {
        this.showDivider = showDivider
    }

    fun setTitleText(titleText: String) {
        this.titleText = titleText
    }

    fun setSubjectText(subjectText: String) {
        this.subjectText = subjectText
    }

    fun setMessageText(messageText: Array<String>) {
        this.messageText = messageText
    }

    fun setTimeMillis(timeMillis: Long) {
        this.timeMillis = timeMillis
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(getCardId())
        dest.writeString(titleText)
        dest.writeLong(timeMillis)
        dest.writeString(subjectText)
        dest.writeStringArray(messageText)
        dest.writeInt(if (removable) 1 else 0)
        dest.writeStringArray(menuOptions)
        dest.writeInt(if (showDivider) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TextCard> = object : Parcelable.Creator<TextCard> {
            override fun createFromParcel(source: Parcel): TextCard {
                val card = TextCard(
                    source.readString()!!, source.readString(), source.readLong(),
                    source.readString(), source.createStringArray()
                )
                card.removable = source.readInt() == 1
                card.menuOptions = source.createStringArray()
                card.showDivider = source.readInt() == 1
                return card
            }

            override fun newArray(size: Int): Array<TextCard?> = arrayOfNulls(size)
        }
    }
}
