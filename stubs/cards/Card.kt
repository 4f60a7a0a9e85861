/*
 * STAND-IN for the Qualcomm Toq "Deck of Cards" SDK (not served by Maven Central), under the
 * renamed package the app uses. Written from the app's callers only (toq.ToqManager).
 */
package cards

import android.os.Parcelable

/**
 * A card of a deck, known by its id.
 */
abstract class Card(private val cardId: String) : Parcelable {
    fun getCardId(): String = cardId
}
