package com.calvovik.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.calvovik.app.R
import com.calvovik.app.data.BleObject

// Opens the access editor for the BLE object, falling back to the default label when it is blank.
internal class SetAccessTarget(
    private val ble: BleObject,
    private val context: Context,
    private val accessFor: MutableState<Triple<Int, String, Boolean>?>,
) : () -> Unit {
    override fun invoke() {
        // The third value is always true here; whitespace-only labels also fall back to the
        // default name.
        accessFor.value = Triple(ble.id, ble.label.ifBlank { context.getString(R.string.ble_object_default) }, true)
    }
}
