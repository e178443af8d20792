package com.calvovik.app.ui

import com.calvovik.app.data.HostNumberInfo
import com.calvovik.app.data.ObjAccess
import com.calvovik.app.host.HostService
import com.calvovik.app.store.Prefs
import kotlinx.coroutines.delay

// The pending org invite code when it belongs to [orgId], else "".
internal fun pendingCodeFor(orgId: Int?): String =
    if (orgId != null && Prefs.getPendingOrgId() == orgId) Prefs.getPendingOrgCode().orEmpty() else ""

// Label of each chosen number, by number id, for an org key.
internal fun orgLabelsFor(numbers: List<HostNumberInfo>, ids: List<Int>): Map<Int, String> =
    numbers.filter { it.id in ids }.associate { it.id to it.label }

// Access of each object: its own setting, else the default; objects with neither are left out.
internal fun accessOf(ids: List<Int>, chosen: Map<Int, ObjAccess>, default: ObjAccess?): Map<Int, ObjAccess> =
    ids.mapNotNull { id -> (chosen[id] ?: default)?.let { id to it } }.toMap()

// Hands the pending keys to the host service and waits until none is left pending.
internal suspend fun awaitKeyUpload() {
    while (Prefs.getPendingHostKeys().isNotEmpty()) {
        HostService.instance?.syncPendingHostKeys()
        delay(500)
    }
}

// Lifetimes of a guest's BLE token, in seconds: 1 h, 6 h, 1 day (the default), 1 week, 30 days.
internal val BLE_TTL_LEVELS = listOf(3_600L, 21_600L, Prefs.DEFAULT_BLE_TTL_SEC, 604_800L, 2_592_000L)
