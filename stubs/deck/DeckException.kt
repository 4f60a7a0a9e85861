/*
 * STAND-IN for the Qualcomm Toq "Deck of Cards" SDK (not served by Maven Central), under the
 * renamed package the app uses. Written from the app's callers only (toq.ToqManager).
 */
package deck

/**
 * A deck call that could not reach the Toq app.
 */
class DeckException(message: String) : Exception(message)
