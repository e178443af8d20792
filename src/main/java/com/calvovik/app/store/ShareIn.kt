package com.calvovik.app.store

import android.os.Handler
import android.os.Looper

import com.calvovik.app.data.AppState
import com.calvovik.app.data.IncomingMessage
import com.calvovik.app.fcm.FcmTopics
import com.calvovik.app.host.HostService
import com.calvovik.app.net.Api

import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONObject

/**
 * Принимающая сторона шаринга ключа: принятие инвайта группы (редим частей и
 * сохранение их как гостевых ключей), автоподбор новых частей по уже принятым
 * группам и открытие входящего сообщения группы.
 */
object ShareIn {

    private fun log(msg: String) {
        HostService.instance?.log("share-in $msg")
    }

    enum class Result { OK, NONE, ALREADY_HAVE, INVALID, PARENT_REVOKED, ALREADY_BOUND, NETWORK }

    /**
     * Принять шаринг группы grp на host: редимит непринятые части и сохраняет их как
     * гостевые ключи. Если частей нет, для уже принятой группы возвращает ALREADY_HAVE.
     */
    fun accept(grp: String, wk: String?, host: String): Result {
        // Transport failures map to NETWORK; an error field in the reply maps to INVALID.
        val info = try { Api.keyInviteInfo(grp, host) } catch (e: Exception) {
            log("info net fail $grp: ${e.javaClass.simpleName}"); return Result.NETWORK
        }
        if (info.optString("error").isNotBlank()) {
            log("info $grp err=${info.optString("error")}"); return Result.INVALID
        }
        // опциональное сообщение под инвайтом: расшифровать при наличии ключа и
        // подтянуть имя «от кого».
        val welcome = info.optString("welcome_cipher").takeIf { it.isNotBlank() }
        // The message is read only when both cipher and wk exist. A bad key or bad JSON yields no
        // message and no stored sender.
        val pendingMsg: String? = if (welcome != null && !wk.isNullOrBlank()) {
            val fromAndText = runCatching {
                val o = JSONObject(
                    Crypto.decryptString(
                        Crypto.base64UrlDecode(wk), welcome))
                o.optString("from") to o.optString("text")
            }.getOrNull()
            fromAndText?.first?.takeIf { it.isNotBlank() }?.let { Prefs.setShareFrom(grp, it) }
            fromAndText?.second
        } else null
        // есть ли уже гостевой ключ этой группы; если нет — берём и уже редимнутые части
        val welcomedBefore = Prefs.guestKeys.any { Prefs.getGuestKeyGrp(it.localId) == grp }
        val pendingParts = info.optJSONArray("parts")
        val fresh = (0 until (pendingParts?.length() ?: 0))
            .map { pendingParts!!.getJSONObject(it) }
            .filter { it.optString("state") == "new" || (it.optString("state") == "redeemed" && !welcomedBefore) }
        if (fresh.isEmpty()) {
            log("info $grp: непринятых частей нет")
            // With no parts to take, ALREADY_HAVE is returned only if a guest key of this group
            // exists.
            return if (welcomedBefore) Result.ALREADY_HAVE else Result.NONE
        }
        // делегированная пара — общая для группы
        val savedPub = Prefs.getSharePub(grp)
        val savedPriv = Prefs.getSharePriv(grp)
        // One delegate pair per group, created on first accept and reused later, so openMessage
        // can use it for every part.
        val (dPub, dPriv) = if (savedPub == null || savedPriv == null) {
            val kp = Crypto.newSealKeyPair()
            Prefs.setSharePair(grp, kp.first, kp.second); kp
        } else savedPub to savedPriv
        // Each part code gets a newly generated user key. Reply entries are matched back to these
        // keys by code.
        val pairs = fresh.map { p -> p.optString("code") to Prefs.genUserKey() }
        // wk: сохранить пришедший в ссылке
        if (!wk.isNullOrBlank()) Prefs.setShareWk(grp, wk)
        // A wk from the link wins and is stored. Otherwise the stored one is used, as in
        // pickUpNewParts, which passes null.
        val useWk = wk?.takeIf { it.isNotBlank() } ?: Prefs.getShareWk(grp)
        val fp = Prefs.newFpFor(host)
        val js = try { Api.keyInviteRedeem(grp, dPub, pairs, fp, host, useWk) } catch (e: Exception) {
            log("redeem net fail: ${e.javaClass.simpleName}"); return Result.NETWORK
        }
        val ok = mutableListOf<Pair<String, Int>>() // keyStr to logId
        js.optJSONArray("parts")?.let { arr ->
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val lid = o.optInt("id", 0)
                val key = pairs.firstOrNull { it.first == o.optString("code") }?.second
                // Entries with id 0 or an unknown code are skipped. Only the first 6 characters of
                // the code are logged.
                if (lid > 0 && key != null) ok.add(key to lid)
                else log("redeem part ${o.optString("code").take(6)} err=${o.optString("error")}")
            }
        }
        // With nothing accepted, per-part errors and the top-level error are pooled. already_bound
        // takes precedence over parent_revoked.
        if (ok.isEmpty()) {
            // разбор общего ответа: уже привязан к другому / родитель отозван / иное
            val reasons = (0 until (js.optJSONArray("parts")?.length() ?: 0))
                .map { js.getJSONArray("parts").getJSONObject(it).optString("error") }
            val bad = reasons + js.optString("error")
            return when {
                "already_bound" in bad -> Result.ALREADY_BOUND
                "parent_revoked" in bad -> Result.PARENT_REVOKED
                else -> Result.INVALID
            }
        }
        // поднимаем каждую часть как гостевой ключ и сохраняем
        var firstLid = 0
        ok.forEach { (k, lid) ->
            runCatching { Api.keyBind(k, Prefs.fpForNewKey(k, host), host) }
            val localId = Prefs.addGuestKey(k, Prefs.getShareFrom(grp) ?: "", host)
            Prefs.clearHiddenObjectsFor(localId)
            Prefs.setDelegatePair(localId, dPub, dPriv)
            Prefs.setGuestKeyGrp(localId, grp)
            if (firstLid == 0) firstLid = localId
            FcmTopics.subscribe(localId, k)
            Prefs.markKeyProcessed(k)
            runCatching { Vault.ingestGuestBundle(localId, k, null) }
            // Runtime registration is posted to the main thread.
            Handler(Looper.getMainLooper()).post { HostService.instance?.addGuestRuntime(localId, k, host) }
        }
        log("принято частей ${ok.size} из ${pairs.size} по $grp на $host")
        // сообщение: сохранить как pending и сразу показать; id — отрицательный id
        // первой принятой части
        pendingMsg?.takeIf { it.isNotBlank() }?.let { msg ->
            val hostName = Prefs.getShareFrom(grp)
            // The message id is the negated local id of the first stored part; firstLid 12 gives
            // -12.
            val negId = -firstLid
            Prefs.setPendingIncomingMessage(msg, hostName, negId)
            Handler(Looper.getMainLooper()).post {
                AppState.incomingMessage.value =
                    IncomingMessage(msg, hostName, localKeyId = negId)
            }
        }
        return Result.OK
    }

    /**
     * Для каждой принятой группы (у гостевого ключа сохранён grp) повторно вызывает
     * accept, чтобы добрать новые части. Не чаще раза в 10 минут и без параллельных запусков.
     */
    @Volatile private var pickedAt = 0L
    private val picking = AtomicBoolean(false)
    fun pickUpNewParts() {
        // Throttle of 10 * 60 * 1000 = 600000 ms. pickedAt is set only after the loop finishes, so
        // an escaped exception allows an immediate retry.
        if (System.currentTimeMillis() - pickedAt < 10 * 60 * 1000L) return
        // A concurrent call returns at once instead of waiting.
        if (!picking.compareAndSet(false, true)) return
        try {
            // distinct makes one accept per (grp, host) even when a group has several guest keys.
            val pairs = Prefs.guestKeys.mapNotNull { gk ->
                Prefs.getGuestKeyGrp(gk.localId)?.let { it to gk.host }
            }.distinct()
            for ((grp, host) in pairs) {
                accept(grp, null, host)
            }
            pickedAt = System.currentTimeMillis()
        } finally {
            picking.set(false)
        }
    }

    /** Расшифровать сообщение группы: cipher = «обёрнутый ключ|шифротекст», ключ
     *  открывается делегированной парой группы. null — нет пары, неверный формат
     *  или расшифровать не удалось. */
    fun openMessage(grp: String, cipher: String): String? {
        val pub = Prefs.getSharePub(grp) ?: return null
        val priv = Prefs.getSharePriv(grp) ?: return null
        val pipe = cipher.indexOf('|')
        // Rejects a missing separator and an empty wrapped key alike.
        if (pipe <= 0) return null
        val lk = cipher.substring(0, pipe)
        val key = Crypto.openKey(priv, pub, lk) ?: return null
        return runCatching { Crypto.decryptString(key, cipher.substring(pipe + 1)) }.getOrNull()
    }

}
