/*
 * STAND-IN for the Qualcomm Toq "Deck of Cards" SDK (not served by Maven Central), under the
 * renamed package the app uses. Written from the app's callers only (toq.ToqManager).
 */
package events

/**
 * What the user does with a card on the watch.
 */
interface CardEventListener {
    fun onCardOpened(cardId: String)
    fun onCardVisible(cardId: String)
    fun onCardInvisible(cardId: String)
    fun onCardClosed(cardId: String)
    fun onMenuOptionSelected(cardId: String, optionChoice: String)
}
