package app.format

import java.util.Locale

/**
 * Byte counts for display.
 */
object Files {
    private val UNITS = arrayOf("KB", "MB", "GB", "TB")

    /**
     * [bytes] in binary units (1 MB = 1048576 bytes, as the data limits count them) with one
     * decimal: 512 gives "512 B", 1536 gives "1.5 KB", 3145728 gives "3.0 MB".
     */
    fun formatSize(bytes: Long): String {
        if (bytes < 1024) return "$bytes B"
        var value = bytes / 1024.0
        var unit = 0
        while (value >= 1024 && unit < UNITS.size - 1) {
            value /= 1024
            unit++
        }
        return String.format(Locale.getDefault(), "%.1f %s", value, UNITS[unit])
    }
}
