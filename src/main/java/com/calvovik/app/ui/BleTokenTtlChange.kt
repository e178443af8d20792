/*
 * Maps a slider float to a BLE_TTL_LEVELS index and saves that level only when the index changes.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

import com.calvovik.app.store.Prefs

internal class BleTokenTtlChange(
    private val keyHost: String,
    private val keyId: Int,
    private val bleId: Int,
    private val idx: MutableState<Int>
) : (Float) -> Unit {
    override fun invoke(f: Float) {
        // Truncates, so 2.9 gives 2; out-of-range values clamp to the list ends.
        val i = f.toInt().coerceIn(0, BLE_TTL_LEVELS.lastIndex)
        if (i != idx.value) { idx.value = i; Prefs.setBleTokenTtl(keyHost, keyId, bleId, BLE_TTL_LEVELS[i]) }
    }
}
