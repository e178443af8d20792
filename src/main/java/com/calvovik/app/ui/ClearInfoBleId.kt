/*
 * Callback that resets the held infoBleId state to null and can be passed wherever a no-argument
 * function is expected.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

internal class ClearInfoBleId(
    private val infoBleId: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        infoBleId.value = null
    }
}
