/*
 * Checks that state saved through one owner's restarter reaches a new owner, and that restoring is
 * refused once an owner's lifecycle has reached STARTED.
 */
package app.restarter

import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.savedstate.SavedStateRegistryOwner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SavedStateRestarterTest {
    private class Owner : SavedStateRegistryOwner {
        override val lifecycle = LifecycleRegistry(this)
        /**
         * Created while the owner is being constructed and its lifecycle is still INITIALIZED, and
         * the registry getter reads through it.
         */
        val restarter = SavedStateRestarter.create(this)
        override val savedStateRegistry get() = restarter.savedStateRegistry
    }

    @Test
    fun savedStateComesBackToTheNextOwner() {
        val first = Owner()
        first.restarter.performRestore(null)
        first.savedStateRegistry.registerSavedStateProvider("order") { Bundle().apply { putStringArrayList("items", arrayListOf("burger", "fries")) } }
        // performSave collects each registered provider's bundle into the bundle passed in.
        val saved = Bundle().also { first.restarter.performSave(it) }

        val second = Owner()
        second.restarter.performRestore(saved)
        assertEquals(listOf("burger", "fries"), second.savedStateRegistry.consumeRestoredStateForKey("order")!!.getStringArrayList("items"))

        // STARTED is set before restoring, so performRestore throws.
        val late = Owner().apply { lifecycle.currentState = Lifecycle.State.STARTED }
        assertThrows(IllegalStateException::class.java) { late.restarter.performRestore(saved) }
    }
}
