/*
 * Callback that turns device claim mode on by setting the shared state to true.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

internal class SetDeviceClaimModeAction(
    private val deviceClaimMode: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        deviceClaimMode.value = true
    }
}
