package com.calvovik.app.ui

import androidx.compose.runtime.MutableState
import com.calvovik.app.data.AppState
import com.calvovik.app.data.HostKeyInfo
import com.calvovik.app.data.ObjAccess
import com.calvovik.app.host.HostService

// Stores the edited label, object ids and access for the key, closes the editor and syncs host data.
internal suspend fun saveGuestLabel(
    newLabel: String,
    ids: List<Int>,
    hostKey: HostKeyInfo,
    editAccess: MutableState<Map<Int, ObjAccess>>,
    editingKey: MutableState<HostKeyInfo?>,
) {
    val list = AppState.hostKeys
    val idx = list.indexOfFirst { it.id == hostKey.id }
    // If the key is not found, nothing is stored, yet the editor still closes and sync runs.
    if (idx >= 0) {
        // Edited access overrides existing entries per object id; others are kept.
        list[idx] = list[idx].copy(
            label = newLabel,
            numberIds = ids,
            access = list[idx].access + editAccess.value,
        )
    }
    editingKey.value = null
    HostService.instance?.syncHostData()
}
