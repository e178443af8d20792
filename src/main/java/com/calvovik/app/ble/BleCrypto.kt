/*
 * Supplies the byte-level primitives of a BLE protocol: HMAC-SHA256, an HKDF built on it, X25519
 * key generation and agreement, and per-purpose keys derived from an owner secret. Advertisement
 * payloads are read at fixed little-endian offsets and authenticated with truncated HMAC tags
 * before any field is returned. Command builders join fixed-size fields with truncated tags. Apart
 * from one SecureRandom, the object holds no mutable state.
 */
package com.calvovik.app.ble

import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.math.ec.rfc7748.X25519

/**
 * Crypto helpers for the BLE protocol.
 * Uses javax.crypto.Mac + java.security stdlib + BouncyCastle X25519.
 */
object BleCrypto {

    const val COMPANY_ID = 0x00E0

    private val rng = SecureRandom()

    // ---- HMAC-SHA256 ----------------------------------------------------------

    fun hmacSha256(key: ByteArray, msg: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        return mac.doFinal(msg)
    }

    // ---- HKDF-SHA256 ----------------------------------------------------------

    fun hkdfSha256(salt: ByteArray?, ikm: ByteArray, info: ByteArray, length: Int): ByteArray {
        // HKDF expand yields at most 255 blocks of 32 bytes, so 8160 is the limit; a negative
        // length fails at the array allocation below.
        require(length <= 255 * 32) { "HKDF length too large" }
        // With no salt, extract is keyed by 32 zero bytes, the HMAC output length.
        val zeroSalt = salt ?: ByteArray(32) // default salt: 32 zero bytes
        val prk = hmacSha256(zeroSalt, ikm)
        // Expand phase
        val okm = ByteArray(length)
        var t = ByteArray(0)
        var written = 0
        var i = 1
        // Each round computes T(i) = HMAC(prk, T(i-1) | info | i) with T(0) empty; for length 40
        // two rounds run and only 8 bytes of the second are kept.
        while (written < length) {
            val m = Mac.getInstance("HmacSHA256")
            m.init(SecretKeySpec(prk, "HmacSHA256"))
            m.update(t)
            m.update(info)
            m.update(i.toByte())
            t = m.doFinal()
            val toCopy = minOf(t.size, length - written)
            System.arraycopy(t, 0, okm, written, toCopy)
            written += toCopy
            i++
        }
        return okm
    }

    // ---- X25519 ---------------------------------------------------------------

    fun newX25519Private(): ByteArray {
        val priv = ByteArray(32)
        rng.nextBytes(priv)
        // Clamping clears the low three bits, making the scalar a multiple of 8; the next line
        // clears the top bit and sets bit 254.
        priv[0] = (priv[0].toInt() and 0xF8).toByte()
        priv[31] = ((priv[31].toInt() and 0x7F) or 0x40).toByte()
        return priv
    }

    fun x25519Public(priv: ByteArray): ByteArray {
        require(priv.size == 32)
        val pub = ByteArray(32)
        X25519.scalarMultBase(priv, 0, pub, 0)
        return pub
    }

    fun x25519Shared(priv: ByteArray, peerPub: ByteArray): ByteArray {
        require(priv.size == 32 && peerPub.size == 32)
        val shared = ByteArray(32)
        // Each side using its own private key and the other's public key gets the same 32 bytes.
        X25519.scalarMult(priv, 0, peerPub, 0, shared, 0)
        return shared
    }

    // ---- Key derivation -------------------------------------------------------

    fun derivePairSecret(shared: ByteArray): ByteArray =
        hkdfSha256("calvovik-pair-v1".toByteArray(), shared, "owner-secret".toByteArray(), 32)

    /**
     * A null salt means HKDF's zero salt; the info label keeps this 16-byte key apart from the
     * battery key derived from the same secret.
     */
    fun deriveStateKey(ownerSecret: ByteArray): ByteArray =
        hkdfSha256(null, ownerSecret, "ble-state-v1".toByteArray(), 16)

    fun deriveBatteryKey(ownerSecret: ByteArray): ByteArray =
        hkdfSha256(null, ownerSecret, "ble-batt-v1".toByteArray(), 16)

    /**
     * Returns null when the payload is under 24 bytes, the key is not 16 bytes, or the 2-byte tag
     * fails.
     */
    fun decodeStateByte(kState: ByteArray, payload: ByteArray): Int? {
        if (payload.size < 24) return null
        if (kState.size != 16) return null
        val state = payload[21]
        val body = ByteArray(5)
        // The tagged body is payload bytes 4..7 followed by the state byte from index 21.
        System.arraycopy(payload, 4, body, 0, 4)
        body[4] = state
        val expected = hmacSha256(kState, body)
        // ORing the XORs checks both tag bytes (payload 22 and 23) without stopping at the first
        // mismatch.
        val diff = (expected[0].toInt() xor payload[22].toInt()) or
                   (expected[1].toInt() xor payload[23].toInt())
        if (diff != 0) return null
        // The low nibble of payload[4] picks the mask byte; e.g. payload[4] = 0x35 selects
        // kState[5], and state 0xA1 with kState[5] = 0x21 gives 0x80.
        return (kState[(payload[4].toInt() and 0xFF) and 0x0F].toInt() and 0xFF) xor (state.toInt() and 0xFF)
    }

    fun deriveGuestKey(ownerSecret: ByteArray, guestDeviceId: Int): ByteArray {
        // Info is the five bytes of "guest" plus the device id as two little-endian bytes, so ids
        // equal in their low 16 bits get the same key.
        val info = ByteArray(7)
        "guest".toByteArray().copyInto(info)
        info[5] = (guestDeviceId and 0xFF).toByte()
        info[6] = ((guestDeviceId shr 8) and 0xFF).toByte()
        return hkdfSha256(null, ownerSecret, info, 32)
    }

    // ---- Advertise verification -----------------------------------------------

    data class AdvData(
        val counter: Long, val did: Int, val sleepIntervalS: Int,
        val batteryPercent: Int = -1, val statusFlags: Int = -1,
        val fwMajor: Int = -1, val fwMinor: Int = -1, val hwModel: Int = -1,
    )

    /**
     * Layout: bytes 0-3 did and 4-7 counter, both little-endian, 8-15 an 8-byte tag, 16 sleep
     * interval, 17-20 masked battery, flags, firmware and hardware model; fields absent from
     * shorter payloads stay -1.
     */
    fun verifyAdvertise(ownerSecret: ByteArray, payload: ByteArray): AdvData? {
        if (payload.size < 16) return null
        val did = (payload[0].toInt() and 0xFF) or
                ((payload[1].toInt() and 0xFF) shl 8) or
                ((payload[2].toInt() and 0xFF) shl 16) or
                ((payload[3].toInt() and 0xFF) shl 24)
        val counter = (payload[4].toLong() and 0xFF) or
                     ((payload[5].toLong() and 0xFF) shl 8) or
                     ((payload[6].toLong() and 0xFF) shl 16) or
                     ((payload[7].toLong() and 0xFF) shl 24)
        val sleepS = if (payload.size >= 17) payload[16].toInt() and 0xFF else -1

        // Full 21B: verify encrypted payload against new HMAC format
        // Shorter: verify old HMAC format (backwards compat)
        val hmacInput = if (payload.size >= 21) {
            // New format: HMAC(did + counter + sleepS + the 4 encrypted bytes)
            ByteArray(13).also { buf ->
                System.arraycopy(payload, 0, buf, 0, 8)
                buf[8] = payload[16] // sleepS (plaintext)
                System.arraycopy(payload, 17, buf, 9, 4) // enc battery, flags, fw, hw model
            }
        } else {
            payload.copyOfRange(0, 8) // Old format: HMAC(did + counter only)
        }

        val tag = hmacSha256(ownerSecret, hmacInput)
        var diff = 0
        /**
         * Compares the first 8 HMAC bytes with payload 8..15, collecting all differences before
         * deciding.
         */
        for (i in 0 until 8) { diff = diff or (tag[i].toInt() xor payload[8 + i].toInt()) }
        if (diff != 0) return null

        if (payload.size >= 21) {
            // XOR battery, flags, fw and hw model with HMAC(ownerSecret, "ks" + did + counter)
            val ksInput = ByteArray(10).also { buf ->
                buf[0] = 0x6B; buf[1] = 0x73 // "ks"
                System.arraycopy(payload, 0, buf, 2, 8)
            }
            val ks = hmacSha256(ownerSecret, ksInput)
            val battery = (payload[17].toInt() and 0xFF) xor (ks[0].toInt() and 0xFF)
            val flags = (payload[18].toInt() and 0xFF) xor (ks[1].toInt() and 0xFF)
            val fwEnc = (payload[19].toInt() and 0xFF) xor (ks[2].toInt() and 0xFF)
            val hwEnc = (payload[20].toInt() and 0xFF) xor (ks[3].toInt() and 0xFF)
            // The firmware byte carries major in the high nibble and minor in the low; e.g. 0x23
            // gives 2 and 3.
            return AdvData(counter, did, sleepS, battery, flags, fwEnc shr 4, fwEnc and 0xF, hwEnc)
        }
        return AdvData(counter, did, sleepS)
    }

    /**
     * Returns bytes 8..15 without checking them, or null below 16 bytes.
     */
    fun extractNonceFromAdvertise(payload: ByteArray): ByteArray? {
        if (payload.size < 16) return null
        return payload.copyOfRange(8, 16)
    }

    fun parseAdvertiseDid(payload: ByteArray): Int? {
        if (payload.size < 16) return null
        return ((payload[0].toInt() and 0xFF) or
                ((payload[1].toInt() and 0xFF) shl 8) or
                ((payload[2].toInt() and 0xFF) shl 16) or
                ((payload[3].toInt() and 0xFF) shl 24))
    }

    // ---- Command builders -----------------------------------------------------

    fun buildOwnerFire(ownerSecret: ByteArray, nonce: ByteArray): ByteArray {
        require(nonce.size == 8)
        // Result is 24 bytes: the nonce, then the first 16 bytes of HMAC(ownerSecret, nonce).
        val tag = hmacSha256(ownerSecret, nonce).copyOfRange(0, 16)
        return nonce + tag
    }

    fun buildGuestFire(
        token: ByteArray, ownerSig: ByteArray, guestKey: ByteArray, nonce: ByteArray
    ): ByteArray {
        require(token.size == 7 && ownerSig.size == 16 && guestKey.size == 32 && nonce.size == 8)
        val tag = hmacSha256(guestKey, nonce).copyOfRange(0, 16)
        // Result is 47 bytes: 7 token, 16 owner signature, 8 nonce and a 16-byte tag keyed by the
        // guest key.
        return token + ownerSig + nonce + tag
    }

    private fun le64(v: Long): ByteArray {
        val out = ByteArray(8)
        // Writes the value little-endian: byte i holds bits 8i to 8i+7.
        for (i in 0 until 8) out[i] = ((v ushr (i * 8)) and 0xFF).toByte()
        return out
    }

    fun buildOwnerTime(ownerSecret: ByteArray, epochMs: Long, nonce: ByteArray): ByteArray {
        require(nonce.size == 8)
        val body = le64(epochMs) + nonce
        // The "T" prefix keeps this HMAC input apart from a fire message's input over the same
        // nonce; result is 32 bytes.
        val tag = hmacSha256(ownerSecret, "T".toByteArray() + body).copyOfRange(0, 16)
        return body + tag
    }

    fun buildGuestTime(
        token: ByteArray, ownerSig: ByteArray, guestKey: ByteArray,
        epochMs: Long, nonce: ByteArray
    ): ByteArray {
        require(token.size == 7 && ownerSig.size == 16 && nonce.size == 8)
        val body = le64(epochMs) + nonce
        // The guest tag covers the token but not the owner signature; result is 55 bytes.
        val tag = hmacSha256(guestKey, "T".toByteArray() + token + body).copyOfRange(0, 16)
        return token + ownerSig + body + tag
    }

    /**
     * Seven bytes: guest id as 2 little-endian bytes, version as 4, then 1 if revoked, else 0.
     */
    fun revokeBody(guestId: Int, version: Int, revoked: Boolean): ByteArray =
        byteArrayOf(
            (guestId and 0xFF).toByte(), ((guestId shr 8) and 0xFF).toByte(),
            (version and 0xFF).toByte(), ((version shr 8) and 0xFF).toByte(),
            ((version shr 16) and 0xFF).toByte(), ((version shr 24) and 0xFF).toByte(),
            if (revoked) 1 else 0,
        )

    /**
     * Tags "rev" plus the body and keeps 16 bytes, so changing id, version or flag changes the
     * input being signed.
     */
    fun revokeSig(ownerSecret: ByteArray, guestId: Int, version: Int, revoked: Boolean): ByteArray =
        hmacSha256(ownerSecret, "rev".toByteArray() + revokeBody(guestId, version, revoked))
            .copyOfRange(0, 16)
}
