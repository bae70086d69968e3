/*
 * Wraps a SavedStateRegistryController for an owner so the registry can be attached, restored and
 * saved through explicit calls. Attach must happen while the owner's lifecycle is still
 * INITIALIZED. Restore attaches lazily if needed and must come before STARTED. Save writes the
 * registry's state into the given bundle.
 */
package app.restarter

import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner

class SavedStateRestarter private constructor (
        private val owner: SavedStateRegistryOwner,
) {
    private val controller = SavedStateRegistryController.create(owner)
    val savedStateRegistry = controller.savedStateRegistry

    /**
     * Lets performRestore attach on demand without attaching a second time.
     */
    private var attached = false

    fun performAttach() {
        val lifecycle = owner.lifecycle
        check(lifecycle.currentState == Lifecycle.State.INITIALIZED) {
            "Restarter must be created only during owner's initialization stage"
        }
        // The controller adds the library's Recreator to the lifecycle and attaches the registry.
        controller.performAttach()
        attached = true
    }

    fun performRestore(savedState: Bundle?) {
        if (!attached) {
            performAttach()
        }
        val lifecycle = owner.lifecycle
        // Only states below STARTED pass this check, such as INITIALIZED or CREATED; any other
        // state makes check throw IllegalStateException.
        check(!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            "performRestore cannot be called when owner is ${lifecycle.currentState}"
        }

        controller.performRestore(savedState)
    }

    fun performSave(outBundle: Bundle) {
        savedStateRegistry.performSave(outBundle)
    }

    companion object {
        /**
         * Instances come only from this factory, because the constructor is private.
         */
        @JvmStatic
        fun create(owner: SavedStateRegistryOwner): SavedStateRestarter = SavedStateRestarter(owner)
    }
}
