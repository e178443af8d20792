package com.calvovik.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.calvovik.app.R
import com.calvovik.app.data.BleObject
import com.calvovik.app.data.HostKeyInfo

// Opens the guest template editor for the BLE object, falling back to the default label when it is blank.
internal class SetGuestBleTplTarget(
    private val hostKey: HostKeyInfo,
    private val ble: BleObject,
    private val context: Context,
    private val guestBleTplFor: MutableState<TplTarget?>,
) : () -> Unit {
    override fun invoke() {
        // Same target as the TTL editor but stored in the guest template state; whitespace-only
        // labels also fall back.
        guestBleTplFor.value = TplTarget(
            hostKey.host,
            hostKey.id,
            ble.id,
            ble.label.ifBlank { context.getString(R.string.ble_object_default) },
        )
    }
}
