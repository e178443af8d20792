package com.calvovik.app.store

import android.util.Base64
import com.calvovik.app.ble.BleCrypto
import java.security.MessageDigest
import java.security.SecureRandom
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONObject

/**
 * Guest request signing — key derivation + content signing.
 * The raw accessKey is the seed and is never used as a MAC key.
 *
 *   v1:  seed = HKDF-SHA256(ikm = accessKey, salt = ε, info = "calvovik-guest-sign-v1")
 *
 * Signature string:
 *   sigstr = suite + "." + key_id + "." + ts + "." + nonce + "." + endpoint +
 *            "." + lowercaseHex(SHA256(rawBody))
 * v1: Ed25519 raw detached.
 */
object GuestSign {
    private const val INFO = "calvovik-guest-sign-v1"
    private const val INFO_DEVICE = "calvovik-guest-device-v1"
    const val SUITE = "v1"

    // --- Suite negotiation ----------------------------------------------------------
    val SUPPORTED = listOf("v1")

    /** Pick the signing suite to use, or null = refused. `serverSuites` = supported_suites. */
    fun agree(serverSuites: List<String>?): String? {
        // A null or empty list means the server did not advertise suites, so v1 is assumed; only a
        // non-empty list without a match is refused.
        if (serverSuites.isNullOrEmpty()) return "v1"
        // The order of SUPPORTED decides the pick, not the server's order.
        return SUPPORTED.firstOrNull { it in serverSuites }
    }

    // --- v1 derivation --------------------------------------------------------------
    private fun seed(userKey: String): ByteArray = seed(userKey, ByteArray(0), INFO)

    /**
     * 32 bytes is exactly the Ed25519 private-key seed length that the callers feed to
     * Ed25519PrivateKeyParameters.
     */
    private fun seed(userKey: String, salt: ByteArray, info: String): ByteArray {
        val out = ByteArray(32)
        HKDFBytesGenerator(SHA256Digest()).apply {
            init(HKDFParameters(userKey.toByteArray(Charsets.UTF_8), salt, info.toByteArray(Charsets.UTF_8)))
            generateBytes(out, 0, 32)
        }
        return out
    }

    // --- Per-device keys ------------------------------------------------------------
    // salt = fp, info = the DEVICE domain (never the server's INFO) → cryptographically independent
    // of the s0 key: each device has its own seed (thus its own pubkey), and HKDF expand gives a
    // different output for a different info.
    private fun deviceSeed(userKey: String, fp: String): ByteArray =
        seed(userKey, fp.toByteArray(Charsets.UTF_8), INFO_DEVICE)

    /** base64url public key of a device's own key. */
    fun devicePublicKeyB64(userKey: String, fp: String): String =
        Crypto.base64UrlEncode(Ed25519PrivateKeyParameters(deviceSeed(userKey, fp), 0).generatePublicKey().encoded)

    /**
     * The seed for signing: the device's own when the key is bound to a device, otherwise the
     * s0 seed.
     */
    private fun signingSeed(userKey: String): ByteArray =
        if (Prefs.isDeviceKeyBound(keyHash(userKey))) deviceSeed(userKey, Prefs.fpForKey(userKey)) else seed(userKey)

    /** A press for [host] signed by the s0-derived key. */
    fun pressJson(userKey: String, host: String, numberId: Int, action: String): JSONObject {
        val ts = System.currentTimeMillis() / 1000
        // 16 random bytes become 32 lowercase hex characters; "%02x" on a Byte prints two digits
        // even for negative values.
        val nonce = ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        // The press string has no suite or key_id, and verifyPress must rebuild it byte for byte,
        // field order included.
        val sigstr = "press-v1.$host.$numberId.$action.$ts.$nonce"
        val signer = Ed25519Signer().apply {
            // Presses always use the s0 seed, even when the key is bound to a device, so a
            // verifier checks them against publicKey(userKey).
            init(true, Ed25519PrivateKeyParameters(seed(userKey), 0))
            val b = sigstr.toByteArray(Charsets.UTF_8); update(b, 0, b.size)
        }
        return JSONObject()
            .put("ts", ts).put("nonce", nonce).put("action", action)
            .put("sig", Base64.encodeToString(signer.generateSignature(), Base64.NO_WRAP))
    }

    /**
     * Stateless check of a press signature against [pub]. Builds the same signature string as
     * [pressJson]; any error counts as a failed check.
     */
    fun verifyPress(pub: ByteArray, host: String, numberId: Int, action: String,
                    ts: Long, nonce: String, sigB64: String): Boolean = runCatching {
        val sigstr = "press-v1.$host.$numberId.$action.$ts.$nonce"
        val v = Ed25519Signer().apply {
            init(false, Ed25519PublicKeyParameters(pub, 0))
            val b = sigstr.toByteArray(Charsets.UTF_8); update(b, 0, b.size)
        }
        // The signature is standard Base64, unlike the base64url used for public keys and wk.
        v.verifySignature(Base64.decode(sigB64, Base64.DEFAULT))
    }.getOrDefault(false)

    /**
     * `pass = HMAC-SHA256(wk, grp|signPub|guestPub)`, lowercase hex — the host's stateless check
     * of a guest's possession of wk. [wkB64] is a base64url of the wk.
     */
    fun passMac(wkB64: String, grp: String, signPub: String, guestPub: String): String {
        val wk = Crypto.base64UrlDecode(wkB64)
        // The "calvovik-pass-v1" prefix keeps this MAC input distinct from the vouch material,
        // which starts with "calvovik-vouch-v1".
        val msg = "calvovik-pass-v1|$grp|$signPub|$guestPub".toByteArray(Charsets.UTF_8)
        return BleCrypto.hmacSha256(wk, msg).joinToString("") { "%02x".format(it) }
    }

    /**
     * vouch material — signer and verifier must build it the identical way, hence the single
     * helper.
     */
    private fun vouchMaterial(host: String, childId: Int, signPub: String, guestPub: String): ByteArray =
        "calvovik-vouch-v1|$host|$childId|$signPub|$guestPub".toByteArray(Charsets.UTF_8)

    /** Signs the vouch with the s0-derived key; base64. */
    fun signVouch(userKey: String, host: String, childId: Int, signPub: String, guestPub: String): String {
        val m = vouchMaterial(host, childId, signPub, guestPub)
        // The vouch is signed with the s0 seed, never the device seed, so verifyVouch needs the s0
        // public key.
        val s = Ed25519Signer().apply { init(true, Ed25519PrivateKeyParameters(seed(userKey), 0)); update(m, 0, m.size) }
        return Base64.encodeToString(s.generateSignature(), Base64.NO_WRAP)
    }

    /** Stateless check of the parent's vouch against a given pubkey. */
    fun verifyVouch(parentPub: ByteArray, host: String, childId: Int,
                    signPub: String, guestPub: String, sig: String): Boolean =
        verifyEd25519(parentPub, vouchMaterial(host, childId, signPub, guestPub), sig)

    /** Ed25519 check of [sigB64] over [material]; any error counts as a failed check. */
    fun verifyEd25519(pub: ByteArray, material: ByteArray, sigB64: String): Boolean = runCatching {
        val v = Ed25519Signer().apply { init(false, Ed25519PublicKeyParameters(pub, 0)); update(material, 0, material.size) }
        v.verifySignature(Base64.decode(sigB64, Base64.DEFAULT))
    }.getOrDefault(false)

    /**
     * This is always the s0 public key, whatever the device binding; device keys come from
     * devicePublicKeyB64.
     */
    fun publicKey(userKey: String): ByteArray =
        Ed25519PrivateKeyParameters(seed(userKey), 0).generatePublicKey().encoded

    /** base64url public key of the s0-derived key. */
    fun publicKeyB64(userKey: String): String = Crypto.base64UrlEncode(publicKey(userKey))

    /**
     * key_id is the 64-character lowercase hex SHA-256 of the raw accessKey, so it stays the same
     * for s0 and device signatures.
     */
    fun keyHash(userKey: String): String =
        MessageDigest.getInstance("SHA-256").digest(userKey.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    // --- guest_hello ----------------------------------------------------------------
    /**
     * Guest preface signature. sigstr = suite + "." + key_id + "." + ts + "." + nonce +
     * ".guest_hello." + lowercaseHex(SHA256(fp)). The signature is Ed25519 with the same
     * seed as the request signature.
     */
    fun helloFields(
        userKey: String,
        deviceFp: String,
    ): Map<String, String> {
        val keyHash = keyHash(userKey)
        val ts = System.currentTimeMillis() / 1000
        val nonce = ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        // Only the hash of the fingerprint enters the signed string.
        val fpHex = MessageDigest.getInstance("SHA-256").digest(deviceFp.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        val sigstr = "$SUITE.$keyHash.$ts.$nonce.guest_hello.$fpHex"
        val signer = Ed25519Signer().apply {
            // Unlike pressJson, this follows the device binding, so the verifier must pick the
            // device or s0 public key to match.
            init(true, Ed25519PrivateKeyParameters(signingSeed(userKey), 0))
            val bytes = sigstr.toByteArray(Charsets.UTF_8); update(bytes, 0, bytes.size)
        }
        return mapOf(
            "key_id" to keyHash,
            "ts" to ts.toString(),
            "nonce" to nonce,
            "suite" to SUITE,
            "sig" to Base64.encodeToString(signer.generateSignature(), Base64.NO_WRAP),
        )
    }

    /**
     * Returns the five headers for a request to [endpoint] with [body].
     * sig = Ed25519_sign(seed, sigstr.utf8).
     */
    fun headers(
        userKey: String,
        endpoint: String,
        body: String,
    ): Map<String, String> =
        headersWithSeed(userKey, endpoint, body, signingSeed(userKey))

    /**
     * A request signed by the DEVICE's own key. The `key_id` formula is unchanged
     * (SHA-256 of the s0 key); only the seed changed.
     */
    fun headersAs(userKey: String, fp: String, endpoint: String, body: String): Map<String, String> =
        headersWithSeed(userKey, endpoint, body, deviceSeed(userKey, fp))

    /**
     * headersAs reaches here with the device seed whether or not Prefs marks the key as bound.
     */
    private fun headersWithSeed(userKey: String, endpointPath: String, rawBody: String, seed: ByteArray): Map<String, String> {
        val keyHash = keyHash(userKey)

        // The timestamp is in whole seconds, not milliseconds.
        val ts = System.currentTimeMillis() / 1000
        val nonce = ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        val bodyHash = MessageDigest.getInstance("SHA-256").digest(rawBody.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        // Field order and the "." separators must match what the server rebuilds; the body hash is
        // over the exact UTF-8 bytes sent.
        val sigstr = "$SUITE.$keyHash.$ts.$nonce.$endpointPath.$bodyHash"

        val sig = Ed25519Signer().apply {
            init(true, Ed25519PrivateKeyParameters(seed, 0))
            val bytes = sigstr.toByteArray(Charsets.UTF_8); update(bytes, 0, bytes.size)
        }.generateSignature()

        // The suite header is always SUITE; the result of agree() is not used here.
        return mapOf(
            "X-Calvovik-Key" to keyHash,
            "X-Calvovik-Ts" to ts.toString(),
            "X-Calvovik-Nonce" to nonce,
            "X-Calvovik-Sig" to Base64.encodeToString(sig, Base64.NO_WRAP),
            "X-Calvovik-Suite" to SUITE,
        )
    }
}
