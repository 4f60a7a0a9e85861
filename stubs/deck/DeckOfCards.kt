/*
 * STAND-IN for the Qualcomm Toq "Deck of Cards" SDK (not served by Maven Central), under the
 * renamed package the app uses. Written from the app's callers only (toq.ToqManager).
 */
package deck

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import cards.CardList
import images.CardImage

/**
 * The applet's deck: its card list, parcelled so that the app can store it between updates.
 */
class DeckOfCards(@Suppress("UNUSED_PARAMETER") context: Context?, private val cardList: CardList) : Parcelable {

    fun getCardList(): CardList = cardList

    /**
     * Puts the applet's images into the store that goes with the next install or update.
     */
    fun addCardImages(resourceStore: ResourceStore, images: Array<CardImage>) {
        for (image in images) {
            resourceStore.add(image)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        cardList.writeToParcel(dest, flags)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DeckOfCards> = object : Parcelable.Creator<DeckOfCards> {
            override fun createFromParcel(source: Parcel): DeckOfCards =
                DeckOfCards(null, CardList.CREATOR.createFromParcel(source))

            override fun newArray(size: Int): Array<DeckOfCards?> = arrayOfNulls(size)
        }
    }
}
