package app.spam

import android.graphics.Bitmap
import android.graphics.BitmapFactory

/**
 * Loads image files at a given size.
 */
object ImageUtils {
    /**
     * The image file at path scaled to width x height. It is decoded at the largest power-of-two
     * reduction that still covers that size, so a large photo is never read whole. Null when
     * there is no path or the file is not a readable image.
     */
    fun loadScaledBitmap(path: String?, width: Int, height: Int): Bitmap? {
        if (path.isNullOrEmpty()) {
            return null
        }
        val bounds = BitmapFactory.Options()
        bounds.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null
        }
        var sampleSize = 1
        while (bounds.outWidth / (sampleSize * 2) >= width && bounds.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2
        }
        val options = BitmapFactory.Options()
        options.inSampleSize = sampleSize
        val bitmap = BitmapFactory.decodeFile(path, options) ?: return null
        return Bitmap.createScaledBitmap(bitmap, width, height, true)
    }
}
