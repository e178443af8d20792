package com.calvovik.app.data

/** BLE-объект, выданный мне по гостевому ключу; validUntilSec 0 — без срока. */
data class GuestBleObject(
    val localKeyId: Int,
    val bleId: Int,
    val ownerDeviceId: Int,
    val label: String,
    val rssiThreshold: Int,
    val token: ByteArray,
    val ownerSig: ByteArray,
    val guestKey: ByteArray,
    val validUntilSec: Long,
    val kState: ByteArray?,
    val lastSeenAt: Long = 0,
    val lastSeenRssi: Int = 0
)
