package files

import java.io.File
import java.io.IOException

/**
 * Moves files between folders that may sit on different storage.
 */
object FileMover {
    /**
     * Copies [src] to [dst], replacing it, so the content is at [dst] even across file systems;
     * deleting [src] is left to the caller. Throws IOException when the copy fails.
     */
    @Throws(IOException::class)
    fun move(src: File, dst: File) {
        src.copyTo(dst, overwrite = true)
    }
}
