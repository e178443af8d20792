package com.calvovik.app.ui

import com.calvovik.app.data.ObjAccess

// One held key that objects can be passed on from: its numbers and BLE objects as (id, label).
internal data class PassSource(
    val localId: Int,
    val userKey: String,
    val host: String,
    val hostLabel: String,
    val numbers: List<Pair<Int, String>>,
    val bles: List<Pair<Int, String>>,
)

// One source account's share of a passed key: the delivered child (or null for an open invite).
internal data class PassPart(
    val src: Int,
    val childId: Int?,
    val numberIds: List<Int>,
    val bleIds: List<Int>,
    val confirmed: Set<Int>,
    val ready: Boolean,
    val guestPub: String?,
    val access: Map<Int, ObjAccess>,
)

// A passed key: the parts of all source accounts that share one grp. It counts as accepted once
// some part has been delivered to a guest.
internal data class PassedKey(val grp: String, val host: String, val parts: List<PassPart>) {
    val accepted: Boolean get() = parts.any { it.childId != null }
}
