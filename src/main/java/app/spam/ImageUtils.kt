package app.spam

import android.graphics.Bitmap
import android.graphics.BitmapFactory

/**
 * Image files shown in notifications and on watches.
 */
object ImageUtils {
    /**
     * Decodes the image file at [path] scaled to [width] x [height]. The file is first decoded at
     * the largest power-of-two reduction that stays at least that size, so big photos are not
     * loaded whole. Throws if the file cannot be decoded.
     */
    fun loadScaledBitmap(path: String?, width: Int, height: Int): Bitmap {
        val bounds = BitmapFactory.Options()
        bounds.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, bounds)
        var sample = 1
        while (bounds.outWidth / (sample * 2) >= width && bounds.outHeight / (sample * 2) >= height) {
            sample *= 2
        }
        val options = BitmapFactory.Options()
        options.inSampleSize = sample
        val bitmap = BitmapFactory.decodeFile(path, options)
            ?: throw IllegalArgumentException("Cannot decode image: $path")
        return Bitmap.createScaledBitmap(bitmap, width, height, true)
    }
}
