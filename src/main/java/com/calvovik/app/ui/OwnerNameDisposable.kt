/*
 * Runs saveOwnerName with the captured keys, scope and ownerName state when the owning
 * DisposableEffect leaves composition or restarts.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.calvovik.app.data.HostKeyInfo
import kotlinx.coroutines.CoroutineScope

/**
 * onDispose result of the owner-name effect: [dispose] saves the owner name.
 */
class OwnerNameDisposable(
    private val keys: SnapshotStateList<HostKeyInfo>,
    private val scope: CoroutineScope,
    private val ownerName: MutableState<String?>,
) : DisposableEffectResult {
    /**
     * The expression body means saveOwnerName must return Unit for this override to compile.
     */
    override fun dispose() =
        saveOwnerName(keys, scope, ownerName)
}
