/*
 * STAND-IN for the Qualcomm Toq "Deck of Cards" SDK (not served by Maven Central), under the
 * renamed package the app uses. Written from the app's callers only (toq.ToqManager).
 * The real manager talks to Qualcomm's Toq app; this one has no Toq app to talk to, so it acts
 * as on a phone without it: the applet is never installed nor connected, and every call that
 * would reach the watch throws DeckException. No listener is ever called.
 */
package deck

import android.content.Context
import events.CardEventListener
import java.util.concurrent.CopyOnWriteArrayList

class DeckManager private constructor() {
    private val deckManagerListeners = CopyOnWriteArrayList<DeckManagerListener>()
    private val cardEventListeners = CopyOnWriteArrayList<CardEventListener>()

    fun addDeckManagerListener(listener: DeckManagerListener) {
        deckManagerListeners.add(listener)
    }

    fun removeDeckManagerListener(listener: DeckManagerListener) {
        deckManagerListeners.remove(listener)
    }

    fun addCardEventListener(listener: CardEventListener) {
        cardEventListeners.add(listener)
    }

    fun removeCardEventListener(listener: CardEventListener) {
        cardEventListeners.remove(listener)
    }

    /**
     * Would bind to the Toq app; there is none, so nothing starts.
     */
    fun start() {
    }

    fun connect() {
        throw DeckException(NO_TOQ_APP)
    }

    fun isConnected(): Boolean = false

    fun isInstalled(): Boolean = false

    fun install(deckOfCards: DeckOfCards, resourceStore: ResourceStore) {
        throw DeckException(NO_TOQ_APP)
    }

    fun updateDeck(deckOfCards: DeckOfCards, resourceStore: ResourceStore) {
        throw DeckException(NO_TOQ_APP)
    }

    fun sendNotification(notification: RemoteNotification) {
        throw DeckException(NO_TOQ_APP)
    }

    companion object {
        private const val NO_TOQ_APP = "Toq app not available"
        private var instance: DeckManager? = null

        /**
         * The one manager of the process.
         */
        @Synchronized
        fun getInstance(@Suppress("UNUSED_PARAMETER") context: Context): DeckManager {
            var i = instance
            if (i == null) {
                i = DeckManager()
                instance = i
            }
            return i
        }
    }
}
