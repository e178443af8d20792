/*
 * Copies each new value into the volume state without clamping or saving it.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

internal class VolumeChange(
    private val volume: MutableState<Float>,
) : (Float) -> Unit {
    override fun invoke(f: Float) {
        volume.value = f
    }
}
