/*
 * Resolves a named file in a datastore folder under the app's private files directory.
 */
package app.storage

import android.content.Context
import java.io.File

/**
 * Uses applicationContext, so any Context gives the same path; no file is created.
 */
fun Context.datastoreFile(fileName: String): File {
    return File(applicationContext.filesDir, "datastore/$fileName")
}
