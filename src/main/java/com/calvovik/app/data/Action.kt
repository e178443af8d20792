package com.calvovik.app.data

/** Действие в списке: свой номер, свой BLE-объект, гостевой BLE-объект или номер гостя. */
data class Action(
    val key: String,
    val name: String,
    val phone: String?,
    val source: ActionSource,
    val hostOrName: String,
    val state: ActionState,
    val numberId: Int,
    val numberType: String,
    val guestLocalKeyId: Int? = null,
    val lastSeenAt: String? = null
) {
    val originalLabel: String get() = name
    val sourceLabel: String get() = hostOrName
    val guestLocalId: Int? get() = guestLocalKeyId
}
