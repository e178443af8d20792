package com.calvovik.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.calvovik.app.data.HostKeyInfo
import com.calvovik.app.data.HostNumberInfo
import com.calvovik.app.data.ObjAccess
import com.calvovik.app.host.HostService
import com.calvovik.app.store.Prefs
import com.calvovik.app.store.Vault
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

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

// Saves the owner's name (the host label every key's bundle carries to its guests) and rebuilds
// the bundles of the issued keys. Called as the screen leaves, so the rebuild outlives its scope.
internal fun saveOwnerName(keys: SnapshotStateList<HostKeyInfo>, scope: CoroutineScope, ownerName: MutableState<String?>) {
    val name = ownerName.value?.trim() ?: return
    if (name == Prefs.getOwnerSelfLabel()) return
    Prefs.setOwnerSelfLabel(name)
    val issued = keys.filter { !it.pending }
    scope.launch(Dispatchers.IO + NonCancellable) { issued.forEach { runCatching { Vault.rebuildBundleForKey(it.id, it.host) } } }
}
