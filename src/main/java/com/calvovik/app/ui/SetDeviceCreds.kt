/*
 * Stores dk and ds as a single pair in the shared deviceCreds state, with dk first.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

internal class SetDeviceCreds(
    private val dk: String,
    private val ds: String,
    private val deviceCreds: MutableState<Pair<String, String>?>
) {
    fun run() {
        deviceCreds.value = dk to ds
    }
}
