package com.calvovik.app.store

import com.calvovik.app.ble.BleCrypto

object Prefs {

    /**
     * Carries both guestLocalId and guestNumId plus the whole GuestTemplate.
     */
    data class ActiveAutomation(
        val actionKey: String,
        val phone: String,
        val label: String,
        val guestLocalId: Int,
        val guestNumId: Int,
        val tpl: GuestTemplate,
    )

    // 한 건의 서명된 BLE revoke 레코드({guest_id, version, revoked} + sig). record() 는 revoke 본문 뒤에 sig 를 붙인다.
    data class BleRevRec(val guestId: Int, val version: Int, val revoked: Boolean, val sig: ByteArray) { fun record(): ByteArray = BleCrypto.revokeBody(guestId, version, revoked) + sig }

    /**
     * bssid may be null, so an entry can carry only an SSID. Data-class equality compares both
     * fields, so one SSID with different BSSIDs gives distinct entries.
     */
    data class BlockedNet(val ssid: String, val bssid: String?)
    /**
     * GuestTemplate.corridors is built from lists of these points.
     */
    data class GeoPoint(val lat: Double, val lon: Double)

    /**
     * hostLabel is the only mutable field, so it can be changed in place without copying. host
     * falls back to "service.example" when a caller omits it.
     */
    data class GuestKey(val localId: Int, val key: String, var hostLabel: String, val host: String = "service.example")
    // === 게스트 소켓 자격 — (guest_id, token, owner_sig, guest_key). ===
    data class GuestSocketCred(val guestId: Int, val token: ByteArray, val ownerSig: ByteArray, val guestKey: ByteArray)

    // GuestTemplate: 게스트 약속의 조건 묶음(조합·geo·wifi·시간·인증·확인·BLE).
    data class GuestTemplate(
        val combineMode: String, val combineEnabled: Boolean, val combineLevel: String,
        val geoEnabled: Boolean, val geoLevel: String,
        val geoLat: Double?, val geoLon: Double?, val radiusM: Int?, val geoMode: String, val corridors: List<List<GeoPoint>>,
        val gateRadiusM: Int?, val geoFromOwner: Boolean, val ownerRadiusMaxM: Int?,
        val wifiEnabled: Boolean, val wifiLevel: String, val wifiMode: String, val wifiConnectBssid: String,
        val wifiConnectSsid: String, val wifiBssids: List<String>, val wifiSsids: List<String>, val wifiMinMatch: Int,
        val ownerMinMatch: Int?, val timeEnabled: Boolean, val timeLevel: String, val timeEntries: List<TimeEntry>,
        val authEnabled: Boolean, val authLevel: String, val authMode: String?,
        val confirmEnabled: Boolean, val confirmLevel: String, val requireConfirmation: Boolean?, val bleEnabled: Boolean, val bleLevel: String, val bleRadiusM: Int, val ownerBleRadiusMaxM: Int?,
    )

}
