/*
 * Callback that sets the held device credential pair state to null, and can be passed wherever a
 * no-argument function is expected.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

internal class ClearShowDeviceCreds(
    private val showDeviceCreds: MutableState<Pair<String, String>?>,
) : () -> Unit {
    override fun invoke() {
        showDeviceCreds.value = null
    }
}
