/*
 * STAND-IN for the Qualcomm Toq "Deck of Cards" SDK (not served by Maven Central), under the
 * renamed package the app uses. Written from the app's callers only (toq.ToqManager).
 */
package cards

import android.os.Parcel
import android.os.Parcelable

/**
 * The ordered cards of a deck; index 0 is the top card.
 */
class CardList() : Parcelable {
    private val cards = ArrayList<Card>()

    fun size(): Int = cards.size

    fun get(index: Int): Card = cards[index]

    fun add(index: Int, card: Card) {
        cards.add(index, card)
    }

    fun remove(card: Card): Boolean = cards.remove(card)

    fun removeAt(index: Int): Card = cards.removeAt(index)

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(cards.size)
        for (card in cards) {
            dest.writeParcelable(card, flags)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CardList> = object : Parcelable.Creator<CardList> {
            @Suppress("DEPRECATION")
            override fun createFromParcel(source: Parcel): CardList {
                val list = CardList()
                repeat(source.readInt()) {
                    list.cards.add(source.readParcelable<Card>(Card::class.java.classLoader)!!)
                }
                return list
            }

            override fun newArray(size: Int): Array<CardList?> = arrayOfNulls(size)
        }
    }
}
