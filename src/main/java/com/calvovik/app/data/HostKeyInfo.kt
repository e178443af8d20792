/*
 * Immutable record for one host key: number IDs, mode, organization and delegation fields, BLE IDs
 * and per-object access.
 */
package com.calvovik.app.data

/**
 * Omitted fields default to empty list and map, false flags, null user key and organization, and
 * delegateDepth 0.
 */
data class HostKeyInfo(
    val host: String,
    val id: Int,
    val label: String,
    val numberIds: List<Int>,
    val mode: String,
    val forceWhenBusy: Boolean = false,
    val pending: Boolean = false,
    val userKey: String? = null,
    val orgId: Int? = null,
    val orgName: String? = null,
    val parentKeyId: Int? = null,
    val delegateDepth: Int = 0,
    val awaitingBundle: Boolean = false,
    val nativeOnly: Boolean = false,
    val bleIds: List<Int> = emptyList(),
    // Zugriffsrechte je Objekt-ID
    val access: Map<Int, ObjAccess> = emptyMap(),
)
