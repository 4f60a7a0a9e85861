/*
 * Instances come only from create. performAttach is valid only while the owner is INITIALIZED.
 * performRestore attaches on demand and must run before STARTED. performSave writes the registry's
 * state into the given bundle.
 */
package app.restore

import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.savedstate.Recreator
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryOwner

//
// Attaches a Recreator to the owner's lifecycle and drives a SavedStateRegistry
// through attach, restore and save.
//
class SavedStateRestarter private constructor(private val owner: SavedStateRegistryOwner)
{
    private var recreatorAttached = false

    private val savedStateRegistry = SavedStateRegistry()
    fun getSavedStateRegistry(): SavedStateRegistry
    {
        return savedStateRegistry
    }

    fun performAttach()
    {
        val lifecycle = owner.lifecycle
        if (lifecycle.currentState != Lifecycle.State.INITIALIZED)
        {
            throw IllegalStateException("Restarter must be created only during owner's initialization stage")
        }

        lifecycle.addObserver(Recreator(owner))
        savedStateRegistry.performAttach(lifecycle)
        // Set only after both the observer and the registry attach succeed, so a failed attach is
        // retried on restore.
        recreatorAttached = true
    }

    fun performRestore(savedState: Bundle?)
    {
        if (!recreatorAttached)
        {
            performAttach()
        }

        val lifecycle = owner.lifecycle
        // Restoring is allowed only in the INITIALIZED or CREATED states.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
        {
            throw IllegalStateException("performRestore cannot be called when owner is " + lifecycle.currentState)
        }

        savedStateRegistry.performRestore(savedState)
    }


    fun performSave(outBundle: Bundle)
    {
        savedStateRegistry.performSave(outBundle)
    }

    companion object Factory
    {
        @JvmStatic
        fun create(owner: SavedStateRegistryOwner): SavedStateRestarter
        {
            return SavedStateRestarter(owner)
        }
    }
}
