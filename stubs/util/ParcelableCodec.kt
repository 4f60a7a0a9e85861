/*
 * STAND-IN for the Qualcomm Toq "Deck of Cards" SDK's parcel helper (not served by Maven
 * Central), under the renamed package the app uses. Written from the app's callers only
 * (toq.ToqManager, which stores its deck in preferences as this string).
 */
package util

import android.os.Parcel
import android.os.Parcelable
import android.util.Base64

/**
 * A Parcelable to and from a Base64 string of its parcel.
 */
object ParcelableCodec {
    fun encode(parcelable: Parcelable): String {
        val parcel = Parcel.obtain()
        try {
            parcelable.writeToParcel(parcel, 0)
            return Base64.encodeToString(parcel.marshall(), Base64.NO_WRAP)
        } finally {
            parcel.recycle()
        }
    }

    fun <T> decode(text: String, creator: Parcelable.Creator<T>): T {
        val bytes = Base64.decode(text, Base64.NO_WRAP)
        val parcel = Parcel.obtain()
        try {
            parcel.unmarshall(bytes, 0, bytes.size)
            parcel.setDataPosition(0)
            return creator.createFromParcel(parcel)
        } finally {
            parcel.recycle()
        }
    }
}
