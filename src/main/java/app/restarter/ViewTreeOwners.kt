/*
 * Stores a SavedStateRegistryOwner on a view as a tag under the saved-state library's owner key;
 * passing null clears it.
 */
package app.restarter

import android.view.View
import androidx.savedstate.R
import androidx.savedstate.SavedStateRegistryOwner

object ViewTreeOwners {
    @JvmStatic
    fun setOwner(view: View, owner: SavedStateRegistryOwner?) {
        view.setTag(R.id.view_tree_saved_state_registry_owner, owner)
    }
}
