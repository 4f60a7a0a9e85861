/*
 * Stores the owner, or null to clear it, in the view's saved-state tag.
 */
package app.restore

import android.view.View
import androidx.savedstate.R
import androidx.savedstate.SavedStateRegistryOwner

fun View.setOwner(owner: SavedStateRegistryOwner?)
{
    setTag(R.id.view_tree_saved_state_registry_owner, owner)
}
