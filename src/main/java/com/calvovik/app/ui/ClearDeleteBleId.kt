/*
 * Callback that resets the held deleteBleId state to null and can be passed wherever a no-argument
 * function is expected.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

internal class ClearDeleteBleId(
    private val deleteBleId: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        deleteBleId.value = null
    }
}
