/*
 * STAND-IN for the Qualcomm Toq "Deck of Cards" SDK (not served by Maven Central), under the
 * renamed package the app uses. Written from the app's callers only (toq.ToqManager).
 */
package images

import android.graphics.Bitmap

/**
 * An applet image: its id, bitmap and number (the app passes 1 and 2 for its two icons).
 */
class CardImage(val imageId: String, val bitmap: Bitmap?, val number: Int)
