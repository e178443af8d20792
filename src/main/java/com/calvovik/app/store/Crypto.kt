package com.calvovik.app.store

import android.util.Base64
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-256-GCM via javax.crypto.
 *
 * Blob format: `v<N>:<base64url(nonce || ciphertext || tag)>`.
 */
object Crypto {
  private const val VERSION_PREFIX: String = "v1:"
  private const val SEAL_PREFIX: String = "v1:"

  private const val ALGO = "AES/GCM/NoPadding"
  private const val KEY_ALGO = "AES"
  private const val NONCE_LEN_BYTES = 12
  private const val TAG_LEN_BITS = 128
  private const val KEY_LEN_BYTES = 32

  private val rng = SecureRandom()

  /** Generate a fresh 256-bit key for a collection. */
  fun generateKey(): ByteArray {
    val out = ByteArray(KEY_LEN_BYTES)
    rng.nextBytes(out)
    return out
  }

  /**
   * Encrypt `plaintext` under `key`. Output is `v<N>:<base64url(nonce|ct|tag)>`.
   *
   * A fresh 12-byte nonce is generated per call.
   */
  fun encrypt(key: ByteArray, plaintext: ByteArray): String {
    require(key.size == KEY_LEN_BYTES) { "key must be $KEY_LEN_BYTES bytes" }
    // GCM must never reuse a nonce under one key, so each call draws a fresh random one.
    val nonce = ByteArray(NONCE_LEN_BYTES).also { rng.nextBytes(it) }
    val c = Cipher.getInstance(ALGO)
    c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, KEY_ALGO), GCMParameterSpec(TAG_LEN_BITS, nonce))
    val ct = c.doFinal(plaintext)
    // Layout is 12-byte nonce, then ciphertext with its 16-byte tag. A 32-byte key becomes 60
    // bytes, or 80 base64url characters.
    val blob = ByteArray(NONCE_LEN_BYTES + ct.size)
    java.lang.System.arraycopy(nonce, 0, blob, 0, NONCE_LEN_BYTES)
    java.lang.System.arraycopy(ct, 0, blob, NONCE_LEN_BYTES, ct.size)
    return VERSION_PREFIX + base64UrlEncode(blob)
  }

  fun decrypt(key: ByteArray, blob: String): ByteArray {
    require(key.size == KEY_LEN_BYTES) { "key must be $KEY_LEN_BYTES bytes" }
    require(blob.startsWith(VERSION_PREFIX)) { "unsupported blob version" }
    val raw = base64UrlDecode(blob.removePrefix(VERSION_PREFIX))
    // Needs more than 12 nonce bytes + 16 tag bytes = 28 bytes, so at least one ciphertext byte
    // must follow the nonce.
    require(raw.size > NONCE_LEN_BYTES + TAG_LEN_BITS / 8) { "blob too short" }
    val nonce = raw.copyOfRange(0, NONCE_LEN_BYTES)
    val ct = raw.copyOfRange(NONCE_LEN_BYTES, raw.size)

    val c = Cipher.getInstance(ALGO)
    c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, KEY_ALGO), GCMParameterSpec(TAG_LEN_BITS, nonce))
    return c.doFinal(ct)
  }

  fun encryptString(key: ByteArray, plaintext: String): String =
    encrypt(key, plaintext.toByteArray(Charsets.UTF_8))

  fun decryptString(key: ByteArray, blob: String): String =
    decrypt(key, blob).toString(Charsets.UTF_8)

  /**
   * Try each candidate key in order, return the first successful plaintext.
   */
  fun decryptStringAny(keys: List<ByteArray>, blob: String): String? {
    // A wrong key fails the GCM tag check and throws, so the next key is tried. An empty list or
    // no match returns null.
    for (k in keys) {
      try {
        return decryptString(k, blob)
      } catch (e: Throwable) {
        // try next
      }
    }
    return null
  }

  /** Same as [decryptStringAny] but returns raw bytes. */
  fun decryptBytesAny(keys: List<ByteArray>, blob: String): ByteArray? {
    for (k in keys) {
      try {
        return decrypt(k, blob)
      } catch (e: Throwable) {
        // try next
      }
    }
    return null
  }

  /**
   * Generate an EC P-256 key pair for sealing keys. Returns the base64url X.509 public key and
   * the base64url PKCS#8 private key.
   *
   * Sealed keys have the wire format `v1:<ephemeralPublicKey>.<wrappedKeyBlob>`, where the
   * wrapping key is HKDF-SHA256(salt = recipient public key, ecdh_shared_secret).
   */
  fun newSealKeyPair(): Pair<String, String> {
    val gen = java.security.KeyPairGenerator.getInstance("EC")
    gen.initialize(java.security.spec.ECGenParameterSpec(EC_CURVE))
    val kp = gen.generateKeyPair()
    return Pair(base64UrlEncode(kp.public.encoded), base64UrlEncode(kp.private.encoded))
  }

  private fun ecPublic(b64: String): java.security.PublicKey {
    val spec = java.security.spec.X509EncodedKeySpec(base64UrlDecode(b64))
    return java.security.KeyFactory.getInstance("EC").generatePublic(spec)
  }

  private fun ecPrivate(b64: String): java.security.PrivateKey {
    val spec = java.security.spec.PKCS8EncodedKeySpec(base64UrlDecode(b64))
    return java.security.KeyFactory.getInstance("EC").generatePrivate(spec)
  }

  private fun wrapKey(shared: ByteArray, salt: ByteArray): ByteArray {
    val mac = javax.crypto.Mac.getInstance("HmacSHA256")
    // HKDF extract: PRK = HMAC(salt, ikm)
    mac.init(SecretKeySpec(salt, "HmacSHA256"))
    val prk = mac.doFinal(shared)
    // HKDF expand: single-block OKM = HMAC(PRK, info || 0x01)
    mac.init(SecretKeySpec(prk, "HmacSHA256"))
    mac.update("calvovik-bundle-key".toByteArray(Charsets.UTF_8))
    mac.update(1.toByte())
    // Single HMAC-SHA256 block, so 32 bytes, which is exactly the key length encrypt requires.
    return mac.doFinal()
  }

  private fun agree(priv: java.security.PrivateKey, pub: java.security.PublicKey): ByteArray {
    val ka = javax.crypto.KeyAgreement.getInstance("ECDH")
    ka.init(priv)
    ka.doPhase(pub, true)
    return ka.generateSecret()
  }

  /** Seal `key` so only the holder of the recipient's private key can recover it. */
  fun sealKey(recipientPubB64: String, key: ByteArray): String {
    // A new ephemeral pair per call gives each seal its own shared secret and kek.
    val gen = java.security.KeyPairGenerator.getInstance("EC")
    gen.initialize(java.security.spec.ECGenParameterSpec(EC_CURVE))
    val eph = gen.generateKeyPair()
    val ephPub = base64UrlEncode(eph.public.encoded)
    val shared = agree(eph.private, ecPublic(recipientPubB64))
    // HKDF salt is the recipient's static public key — lets both sides derive without
    // carrying a fresh salt on the wire.
    val kek = wrapKey(shared, base64UrlDecode(recipientPubB64))
    val blob = encrypt(kek, key)
    // strip the `v1:` prefix from the inner blob — one prefix covers the whole envelope
    val inner = blob.removePrefix(VERSION_PREFIX)
    return "$SEAL_PREFIX$ephPub.$inner"
  }

  /** Reverse [sealKey]. Returns null on tampering, key mismatch or malformed input. */
  fun openKey(privB64: String, pubB64: String, sealed: String): ByteArray? {
    return try {
      val raw = sealed.removePrefix(SEAL_PREFIX)
      // The base64url alphabet has no '.', so the first dot splits the ephemeral key from the
      // blob. With no dot, substring(0, -1) throws and the result is null.
      val firstDot = raw.indexOf('.')
      val ephPubB64 = raw.substring(0, firstDot)
      val blob = raw.substring(firstDot + 1)
      val shared = agree(ecPrivate(privB64), ecPublic(ephPubB64))
      // The salt must be the same recipient public key bytes used in sealKey. A pubB64 that does
      // not match privB64 derives a different kek, and GCM authentication then fails, giving null.
      val kek = wrapKey(shared, base64UrlDecode(pubB64))
      decrypt(kek, VERSION_PREFIX + blob)
    } catch (e: Throwable) {
      null
    }
  }

  private const val EC_CURVE = "secp256r1"

  /**
   * Unpadded with no line breaks, and base64UrlDecode uses the same flags.
   */
  fun base64UrlEncode(b: ByteArray): String =
    Base64.encodeToString(b, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

  fun base64UrlDecode(s: String): ByteArray =
    Base64.decode(s, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
}
