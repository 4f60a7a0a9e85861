/*
 * STAND-IN for the Qualcomm Toq "Deck of Cards" SDK (not served by Maven Central), under the
 * renamed package the app uses. Written from the app's callers only (toq.ToqManager).
 */
package deck

import images.CardImage

/**
 * The images sent along with a deck on install or update.
 */
class ResourceStore {
    private val images = ArrayList<CardImage>()

    internal fun add(image: CardImage) {
        images.add(image)
    }
}
