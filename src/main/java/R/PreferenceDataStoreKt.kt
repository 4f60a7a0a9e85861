package R

import android.content.Context
import androidx.datastore.core.DataMigration
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlin.properties.ReadOnlyProperty

/**
  * Returns a new [PreferenceDataStoreDelegate] that provides a [DataStore<Preferences>] instance.
  * The instance is created from the application [Context] on first access, and [produceMigrations]
  * is called at that point.
  *
  * @param name The preferences name on disk.
  * @param corruptionHandler Handler passed on when the [DataStore] is created; `null` by default.
  * @param produceMigrations function that provides the [DataMigration]s for the preferences.
  * @param scope The scope passed on when the [DataStore] is created.
  *
  * @return a new [PreferenceDataStoreDelegate] that provides a [DataStore<Preferences>] instance
  */

fun PreferenceDataStore(
    name: String,
    corruptionHandler: ReplaceFileCorruptionHandler<Preferences>? = null,
    produceMigrations: (Context) -> List<DataMigration<Preferences>> = {
        emptyList()
    },
    scope: CoroutineScope = CoroutineScope(
        Dispatchers.IO + SupervisorJob()
    )
): ReadOnlyProperty<Context, DataStore<Preferences>> = PreferenceDataStoreDelegate(
    name, corruptionHandler, produceMigrations, scope
)
