/*
 * STAND-IN for the Sony SmartExtension utils' notification helpers (the SDK is not served by Maven
 * Central): this extension's source and events in the Sony host's provider. Only the members its
 * caller, com.pelvofen.mailapplib.sony.SampleExtensionService, uses. Without the host installed
 * there is no source (-1) and deleting fails (-1).
 */
package source

import android.content.Context
import android.database.SQLException
import provider.NotificationContract

object SourceLookup {

    /**
     * The _id of this package's source registered as [extensionSpecificId], or -1 if there is none
     * or the host can't be asked.
     */
    fun getSourceId(context: Context, extensionSpecificId: String): Long =
        try {
            context.contentResolver.query(
                NotificationContract.SourcesProvider.contentUri(), arrayOf("_id"),
                "extension_specific_id = ? AND packageName = ?", arrayOf(extensionSpecificId, context.packageName), null
            )?.use { cursor -> if (cursor.moveToFirst()) cursor.getLong(0) else -1L } ?: -1L
        } catch (e: SQLException) {
            -1L
        } catch (e: SecurityException) {
            -1L
        } catch (e: IllegalArgumentException) {
            -1L
        }

    /** Deletes all of this extension's events (the host limits them to the caller's); the count, or -1 on failure. */
    fun deleteAll(context: Context): Int =
        try {
            context.contentResolver.delete(NotificationContract.EventsProvider.contentUri(), null, null)
        } catch (e: SQLException) {
            -1
        } catch (e: SecurityException) {
            -1
        } catch (e: IllegalArgumentException) {
            -1
        }
}
