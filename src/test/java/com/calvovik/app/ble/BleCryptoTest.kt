/*
 * Checks the pairing crypto end to end. Each side's X25519 private key with the other's public key
 * gives the same 32-byte pair secret. An advertisement signed under that secret verifies to its
 * device id and counter, and a secret from another key pair rejects it.
 */
package com.calvovik.app.ble

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BleCryptoTest {
    @Test
    fun pairSecretMatchesOnBothSidesAndSignsAdvertisements() {
        val phone = BleCrypto.newX25519Private()
        val lock = BleCrypto.newX25519Private()
        val phoneSecret = BleCrypto.derivePairSecret(BleCrypto.x25519Shared(phone, BleCrypto.x25519Public(lock)))
        val lockSecret = BleCrypto.derivePairSecret(BleCrypto.x25519Shared(lock, BleCrypto.x25519Public(phone)))
        assertArrayEquals(phoneSecret, lockSecret)
        assertEquals(32, phoneSecret.size)

        // did 0x01020304, counter 7, then the first 8 bytes of HMAC(secret, did + counter)
        val head = byteArrayOf(4, 3, 2, 1, 7, 0, 0, 0)
        val adv = head + BleCrypto.hmacSha256(lockSecret, head).copyOf(8)
        val data = BleCrypto.verifyAdvertise(phoneSecret, adv)!!
        assertEquals(0x01020304, data.did)
        assertEquals(7L, data.counter)

        // A fresh phone key against the same lock yields a different secret, so the lock's tag
        // must not verify under it.
        val other = BleCrypto.derivePairSecret(BleCrypto.x25519Shared(BleCrypto.newX25519Private(), BleCrypto.x25519Public(lock)))
        assertFalse(other.contentEquals(phoneSecret))
        assertNull(BleCrypto.verifyAdvertise(other, adv))
    }
}
