package com.calvovik.app.fcm

import com.calvovik.app.store.Prefs
import com.google.firebase.messaging.FirebaseMessaging
import java.security.MessageDigest

/**
 * FCM topic = "k_" + hex(sha256(user_key)).
 * В Prefs хранится mapping hash → localKeyId,
 * чтобы сразу после получения push знать, какой ключ адресуется.
 */
object FcmTopics {

    /**
     * For example, a 32-byte digest gives 64 hex chars, so the topic is 66 chars.
     */
    fun topicName(userKey: String): String = "k_" + sha256Hex(userKey)

    /** Подписаться на topic гостевого ключа. */
    fun subscribe(localKeyId: Int, userKey: String) {
        val hash = sha256Hex(userKey)
        // The mapping is stored before subscribing, so an early push can still find its key.
        Prefs.setLocalIdByTopicHash(hash, localKeyId)
        FirebaseMessaging.getInstance().subscribeToTopic("k_$hash")
    }

    /** Отписаться от topic ключа. */
    fun unsubscribe(userKey: String) {
        val hash = sha256Hex(userKey)
        Prefs.removeTopicHash(hash)
        FirebaseMessaging.getInstance().unsubscribeFromTopic("k_$hash")
    }

    /**
     * Переподписать все гостевые ключи (нужно при onNewToken).
     */
    fun resubscribeAll() {
        val fm = FirebaseMessaging.getInstance()
        Prefs.guestKeys.forEach { gk ->
            val hash = sha256Hex(gk.key)
            // The mapping is rewritten too, in case it was lost.
            Prefs.setLocalIdByTopicHash(hash, gk.localId)
            fm.subscribeToTopic("k_$hash")
        }
    }

    private fun sha256Hex(s: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        val digest = md.digest(s.toByteArray(Charsets.UTF_8))
        val sb = StringBuilder(digest.size * 2)
        // Formatter treats a negative Byte as unsigned, so 0xAB becomes "ab", not "ffffffab".
        for (b in digest) sb.append(String.format("%02x", b))
        return sb.toString()
    }
}
