/*
 * Turns FCM data pushes into decrypted chat messages or share-part downloads. onMessageReceived
 * switches on the "type" field. Chat pushes go to handleIncomingMessage, which maps the topic hash
 * to a local key id (the map that FcmTopics fills), decrypts the text, skips repeats, and saves it
 * as pending. It then posts to the main thread to update AppState and alert the user, and sends a
 * delivery ACK on a background thread. fcmLog keeps a size-capped diagnostic log in filesDir.
 */
package com.calvovik.app.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.calvovik.app.MainActivity
import com.calvovik.app.R
import com.calvovik.app.data.AppState
import com.calvovik.app.data.IncomingMessage
import com.calvovik.app.net.Api
import com.calvovik.app.store.Crypto
import com.calvovik.app.store.Prefs
import com.calvovik.app.store.ShareIn
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Приём FCM data-сообщений: чат (message / share_message) и share_part.
 */
class FcmService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Logs only the token length, not the token.
        fcmLog("newToken len=${token.length}")
        // Переподписаться на topics всех гостевых ключей.
        FcmTopics.resubscribeAll()
    }

    override fun onMessageReceived(msg: RemoteMessage) {
        super.onMessageReceived(msg)
        val data = msg.data
        fcmLog("received type=${data["type"]} keys=${data.keys.joinToString(",")}")
        when (data["type"]) {
            "message" -> handleIncomingMessage(hash = data["hash"] ?: "", cipher = data["cipher"] ?: "", shared = false)
            "share_message" -> handleIncomingMessage(hash = data["hash"] ?: "", cipher = data["cipher"] ?: "", shared = true)
            "share_part" -> {
                // Принимаем только для ключей, у которых есть grp и известен host.
                val h = data["hash"] ?: ""
                // Each lookup returns on null, so the push is dropped silently if the hash is
                // unknown, the key has no grp, the guest key is gone, or it has no host.
                val localKey = Prefs.getLocalIdByTopicHash(h) ?: return
                val keyGrp = Prefs.getGuestKeyGrp(localKey) ?: return
                val gk = Prefs.guestKeys.firstOrNull { it.localId == localKey } ?: return
                val host = gk.host ?: return
                // Runs on its own thread, and runCatching swallows any failure, so a failed accept
                // leaves no trace.
                Thread { runCatching { ShareIn.accept(keyGrp, null, host) } }.start()
            }
        }
    }

    private fun fcmLog(line: String) {
        // The whole body is wrapped so that a failed log write never breaks message handling.
        runCatching {
            val f = java.io.File(filesDir, "fcm.log")
            f.appendText("${java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.US).format(java.util.Date())} $line\n")
            // Caps growth: once the file passes 20,000 bytes (say 20,050), it is rewritten to its
            // last 10,000 characters.
            if (f.length() > 20_000) f.writeText(f.readText().takeLast(10_000))
        }
    }

    private fun handleIncomingMessage(hash: String, cipher: String, shared: Boolean) {
        // Missing fields also land here, because the dispatcher turns absent keys into empty
        // strings.
        if (hash.isBlank() || cipher.isBlank()) { fcmLog("msg empty fields"); return }
        // 1. Найти локальный ID по topic-hash.
        val localId = Prefs.getLocalIdByTopicHash(hash) ?: run {
            fcmLog("msg no local for hash=${hash.take(12)}"); return
        }
        val keyGrp = Prefs.getGuestKeyGrp(localId)
        if (keyGrp != null && !shared) { fcmLog("msg owner channel skipped local=$localId"); return }

        // 2. Расшифровать cipher.
        // Владельческий канал (keyGrp==null): cipher зашифрован K_guest.
        val opened: String? = if (shared) {
            keyGrp?.let { ShareIn.openMessage(it, cipher) }
        } else {
            val kGuest = Prefs.getIncomingGuestKGuest(localId) ?: run {
                fcmLog("msg no K_guest local=$localId"); return
            }
            // A decryption exception becomes null, so it follows the same failure path as a failed
            // share open.
            try { Crypto.decryptString(kGuest, cipher) } catch (e: Exception) { null }
        }
        val text = opened ?: run { fcmLog("msg decrypt fail local=$localId"); return }
        // The repeat check runs only after decryption succeeds, so an undecryptable repeat is
        // logged as a decrypt failure instead.
        if (Prefs.seenMessage(cipher)) { fcmLog("msg already shown local=$localId"); return }
        fcmLog("msg decrypted ok local=$localId chars=${text.length}")

        val gk = Prefs.guestKeys.firstOrNull { it.localId == localId }
        // The share's sender label wins over the guest key's hostLabel, and both may be null.
        val fromLabel = (keyGrp?.let { Prefs.getShareFrom(it) }) ?: gk?.hostLabel
        val msgHash = Prefs.msgHash(cipher)

        // Сохранить, чтобы UI показал после открытия приложения (если процесс перезапустился).
        Prefs.setPendingIncomingMessage(text, fromLabel, localId, msgHash)
        fcmLog("persisted text_len=${text.length} from='$fromLabel'")

        // Обновляем AppState.incomingMessage на главном потоке, чтобы UI увидел новое сообщение.
        android.os.Handler(android.os.Looper.getMainLooper()).post {
            // This block runs later on the main looper, so the ACK below can be sent before the UI
            // sees the message.
            AppState.incomingMessage.value = IncomingMessage(
                text = text, fromHostLabel = fromLabel,
                localKeyId = localId, cipherHash = msgHash,
            )
            fcmLog("appstate set")
            // Сигнал «пришло сообщение».
            com.calvovik.app.util.SoundPlayer.playEvent(this, "message")
            // Если приложение свёрнуто — поднимаем heads-up уведомление.
            if (!AppState.appForeground.value) {
                // This string becomes the notification body; the helper uses fromLabel again as
                // the title.
                val title = if (!fromLabel.isNullOrBlank())
                    getString(R.string.msg_incoming_from, fromLabel)
                else getString(R.string.msg_incoming_generic)
                showLocalMessageNotification(title, fromLabel)
            }
        }

        // ACK доставки в фоновом потоке.
        gk?.let { Thread { runCatching { Api.messageAck(it.key, "delivered", msgHash) } }.start() }
    }
}

/** Heads-up notification of an incoming message; HostService's guest sockets show theirs through it too. */
internal fun Context.showLocalMessageNotification(text: String, fromLabel: String?) {
    val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Calling this on every notification does not duplicate the channel, because recreating an
    // existing channel id does not add a new one.
    nm.createNotificationChannel(NotificationChannel("dialer_info",
        getString(R.string.notif_channel_events), NotificationManager.IMPORTANCE_HIGH))
    // The fixed request code and FLAG_UPDATE_CURRENT keep reusing one PendingIntent that opens
    // MainActivity.
    val open = PendingIntent.getActivity(this, 9001,
        Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    val title = if (fromLabel.isNullOrBlank()) getString(R.string.msg_incoming_title) else fromLabel
    val n = NotificationCompat.Builder(this, "dialer_info")
        .setSmallIcon(R.drawable.ic_notif)
        .setContentTitle(title)
        .setContentText(text)
        .setStyle(NotificationCompat.BigTextStyle().bigText(text))
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
        .setAutoCancel(true)
        .setContentIntent(open)
        .build()
    // The fixed id 9001 means each new message replaces the previous notification instead of
    // stacking.
    nm.notify(9001, n)
}
