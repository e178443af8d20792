/*
 * Immutable snapshot pairing a local ID and action state with its GuestNumberInfo list.
 */
package com.calvovik.app.data

data class GuestState(
    val localId: Int,
    val hostLabel: String,
    val state: ActionState,
    val numbers: List<GuestNumberInfo>,
    val hostLastSeen: String? = null,
)
