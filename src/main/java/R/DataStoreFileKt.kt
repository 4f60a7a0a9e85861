/*
 * Builds the DataStore file for a preferences name by appending the preferences_pb extension.
 */
package R

import android.content.Context
import androidx.datastore.dataStoreFile
import java.io.File

fun Context.preferencesFile(name: String): File {
    return this.dataStoreFile("$name.preferences_pb")
}
