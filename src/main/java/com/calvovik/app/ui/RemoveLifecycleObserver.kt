/*
 * Compose disposal result that detaches a lifecycle observer once its effect leaves composition.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class RemoveLifecycleObserver(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * The observer must have been added to this same owner's lifecycle.
     */
    override fun dispose() = lifecycleOwner.lifecycle.removeObserver(observer)
}
