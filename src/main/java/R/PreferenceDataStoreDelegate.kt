/*
 * Lazily builds one preferences DataStore per delegate and hands that same instance to every
 * Context it is read from. The first read switches to the application context, runs
 * produceMigrations once and creates the store on the file given by preferencesFile. Later reads
 * return the cached instance.
 */
package R

import android.content.Context
import androidx.datastore.core.DataMigration
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.CoroutineScope
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class PreferenceDataStoreDelegate(
    private val name: String,
    private val corruptionHandler: ReplaceFileCorruptionHandler<Preferences>?,
    private val produceMigrations: (Context) -> List<DataMigration<Preferences>>,
    private val scope: CoroutineScope
) : ReadOnlyProperty<Context,DataStore<Preferences>> {
    /**
     * Volatile lets the unlocked fast-path read see a fully published store.
     */
    @Volatile
    private var instance: DataStore<Preferences>? = null
    private val lockObject = Any()

    override fun getValue(thisRef: Context, property: KProperty<*>): DataStore<Preferences> {
        // Double-checked locking: the store is created only once
        return instance ?: synchronized(lockObject) {
            if (instance == null) {
                // The application context keeps the store from holding onto an Activity.
                val applicationContext = thisRef.applicationContext
                instance = PreferenceDataStoreFactory.create(
                    corruptionHandler = corruptionHandler,
                    migrations = produceMigrations(applicationContext),
                    scope = scope,
                    produceFile = { applicationContext.preferencesFile(name) }
                )
            }
            instance!!
        }
    }
}
