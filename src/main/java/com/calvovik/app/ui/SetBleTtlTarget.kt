package com.calvovik.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.calvovik.app.R
import com.calvovik.app.data.BleObject
import com.calvovik.app.data.HostKeyInfo

// Opens the TTL editor for the BLE object, falling back to the default label when it is blank.
internal class SetBleTtlTarget(
    private val hostKey: HostKeyInfo,
    private val ble: BleObject,
    private val context: Context,
    private val bleTtlFor: MutableState<TplTarget?>,
) : () -> Unit {
    override fun invoke() {
        // Arguments are positional, so their order must match TplTarget; whitespace-only labels
        // also get the default name.
        bleTtlFor.value = TplTarget(
            hostKey.host,
            hostKey.id,
            ble.id,
            ble.label.ifBlank { context.getString(R.string.ble_object_default) },
        )
    }
}
