package com.calvovik.app.data

/** Свой BLE-объект; lastSeenAt 0 — ещё не виден. */
data class BleObject(
    val id: Int,
    val label: String,
    val ownerSecret: ByteArray,
    val ownerDeviceId: Int,
    val counter: Long = 0,
    val rssiThreshold: Int = -70,
    val lastSeenAt: Long = 0,
    val lastSeenRssi: Int = 0
)
