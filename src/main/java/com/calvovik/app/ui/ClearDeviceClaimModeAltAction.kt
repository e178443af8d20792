/*
 * Callback that turns device claim mode off by setting the shared state to false.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

private class ClearDeviceClaimModeAltAction(
    private val deviceClaimMode: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        deviceClaimMode.value = false
    }
}
