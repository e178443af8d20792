/*
 * Stores each object's record encrypted under its object key and rotates that key. It also builds,
 * uploads, downloads and unpacks the encrypted bundles that carry object keys, templates, cameras,
 * BLE shares and device shares to guest keys. On the owner side, buildDataCipher and
 * readDataCipher wrap the record. rotateObjectKey re-encrypts it, asks rebuildBundlesForNumber to
 * refresh guest bundles, and uploads only when no bundle rebuild for that host's guest keys is
 * still pending. rebuildBundleForKey, rebuildAllBundles and retryPendingBundles push bundles
 * through Api.keyEdit and track retry backoff in Prefs. On the guest side, parseKeyInput yields
 * the user key and guest key, and ingestGuestBundle fetches the bundle, decrypts it, merges
 * templates through mergeIncomingTemplate and publishes the results to Prefs and AppState.
 */
package com.calvovik.app.store

import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.calvovik.app.ble.BleCrypto
import com.calvovik.app.ble.BleScanRegistrar
import com.calvovik.app.data.AppState
import com.calvovik.app.data.GuestBleObject
import com.calvovik.app.data.HostKeyInfo
import com.calvovik.app.host.HostService
import com.calvovik.app.net.Api
import com.calvovik.app.net.NetRoute
import com.calvovik.app.net.WsClient
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import kotlin.io.appendText
import kotlin.text.Regex

/**
 * Шифрование записи in-band, перенос правил геозоны от владельца к гостю, сборка и чтение
 * запакованного ключа гостя.
 */
object Vault {
    /** Поля записи объекта, которые хранятся только в зашифрованной записи. */
    val ENCRYPTED_FIELDS: Set<String> = setOf(
        "label", "avatar_type",
        "snap_on", "snap_url", "snap_auth", "snap_val", "", "snap_int", "snap_when", "snap_ct",
        "ble_secret", "", "ble_radius",
        "wh_toggle"
    )

    /**
     * Checks the 32-character user-key part, both in splitBlob and in the query-string form of
     * parseKeyInput.
     */
    private val USER_KEY_RE = Regex("")

    /**
     * Gates the bare concatenated-string path of parseKeyInput before the string is handed to
     * splitBlob.
     */
    private val KEY_BLOB_RE = Regex("")

    /** Собирает JSON записи объекта из прежней записи и [fields] (в запись идут только поля из
     * [ENCRYPTED_FIELDS]) и шифрует его ключом объекта. Телефон и вебхук из [fields]
     * дополнительно сохраняются локально. */
    fun buildDataCipher(
        numberId: Int,
        fields: Map<String, Any?>
    ): String {
        // Uses containsKey rather than a null check, so passing "phone" mapped to null still calls
        // the setter with null. The phone itself is not in ENCRYPTED_FIELDS, so it never reaches
        // the encrypted record.
        if (fields.containsKey("phone")) {
            Prefs.setLocalPhone(numberId, fields["phone"] as? String)
        }
        // Either webhook key triggers a write of both values; a key absent from fields is passed
        // as null.
        if (fields.containsKey("webhook_url") || fields.containsKey("webhook_secret")) {
            Prefs.setLocalWebhook(
                numberId,
                fields["webhook_url"] as? String,
                fields["webhook_secret"] as? String
            )
        }
        // Прежние значения сохраняются, новые поля их перекрывают.
        val existing = readDataCipher(numberId, Prefs.getObjectCipher(numberId))
        // Starts from an empty object, so any key in the old record that is outside
        // ENCRYPTED_FIELDS is dropped on every rebuild.
        val obj = JSONObject()
        existing?.let {
            for (k in it.keys()) {
                // Copies old values first, so the loop over fields that follows overwrites them
                // key by key.
                if (k in ENCRYPTED_FIELDS) obj.put(k, it.get(k))
            }
        }
        for ((k, v) in fields) {
            // Null is stored as JSONObject.NULL because org.json's put with a null value removes
            // the key; this way an explicit null survives as a field.
            if (k in ENCRYPTED_FIELDS) obj.put(k, v ?: JSONObject.NULL)
        }

        // Если тумблер вебхука не передан, он берётся из локального хранилища.
        if (!fields.containsKey("wh_toggle")) {
            // A stored toggle is written as 1; an off toggle removes the key rather than writing
            // 0, even if the old record held it.
            if (Prefs.getWhToggle(numberId)) obj.put("wh_toggle", 1) else obj.remove("wh_toggle")
        }

        // Encrypts with the object's current key; after Prefs.rotateObjectKey that is the new key,
        // which is how rotateObjectKey obtains a re-encrypted record.
        return Crypto.encryptString(Prefs.getOrCreateObjectKey(numberId), obj.toString())
    }

    /** Расшифровывает запись [numberId] любым из ключей объекта (см. [Prefs.objectKeys]).
     * null — разбирать нечего или не вышло ни одним ключом. */
    fun readDataCipher(numberId: Int, blob: String?): JSONObject? {
        // A missing or blank blob yields null, which buildDataCipher treats as an empty previous
        // record.
        if (blob.isNullOrBlank()) return null
        val keys = Prefs.objectKeys(numberId)
        // Without any stored object key there is nothing to try, so this returns null before
        // decryption.
        if (keys.isEmpty()) return null
        // decryptStringAny is given the whole key list, so a record still under an older key
        // remains readable while that key is kept.
        val plain = Crypto.decryptStringAny(keys, blob) ?: return null
        // Plaintext that decrypts but is not a JSON object gives null instead of an exception.
        return try {
            JSONObject(plain)
        } catch (e: Exception) {
            null
        }
    }

    /** Разобранная ссылка ключа: пользовательский ключ, ключ гостя и, если указан, хост. */
    data class ParsedKey(val userKey: String, val kGuest: ByteArray?, val host: String? = null)

    /** Меняет ключ объекта и перешифровывает его запись. Пока связки оставшимся гостям не
     * доставлены, запись на сервер не отправляется. */
    @Synchronized
    fun rotateObjectKey(numId: Int, retryPending: Boolean = false): Boolean {
        val host = Api.hostOfNumber(numId)
        /**
         * Without credentials for the host, this logs and returns false before any key is changed.
         */
        val (proxy, token) = Prefs.credsFor(host) ?: run {
            note("смена ключа объекта $numId: нет привязки к $host"); return false
        }
        val serverId = Prefs.serverIdOf(numId)
        /**
         * A non-positive server id means there is no server object to patch, so nothing is
         * rotated.
         */
        if (serverId <= 0) return false

        // Уже собранный шифр переотдаётся повтором, а не собирается заново.
        val pending = Prefs.getPendingRotatedCipher(numId)
        /**
         * A pending cipher is read in preference to the stored one, because it already holds the
         * newest record contents.
         */
        val existing = readDataCipher(numId, pending ?: Prefs.getObjectCipher(numId))
        if (existing == null) {
            note("смена ключа объекта $numId: записи нет, читать нечего")
            return false
        }
        /**
         * The key is rotated only on a fresh run; when a pending cipher exists the rotation
         * already happened, so repeated calls never rotate twice.
         */
        if (pending == null) Prefs.rotateObjectKey(numId)

        val fields = HashMap<String, Any?>()
        /**
         * Copies every record field; buildDataCipher keeps only ENCRYPTED_FIELDS and encrypts
         * under the freshly rotated key.
         */
        for (k in existing.keys()) fields[k] = existing.get(k)
        val cipher = pending ?: buildDataCipher(numId, fields)
        /**
         * The cipher and the rotation flag are persisted before any network call, so a failure or
         * restart leaves enough state to resend the same cipher.
         */
        Prefs.setPendingRotatedCipher(numId, cipher)
        Prefs.queueObjectRotation(numId)
        /**
         * Rebuilding bundles hands guests the new key; any key whose upload fails is marked
         * pending, which the check below then sees.
         */
        rebuildBundlesForNumber(numId)

        // Запись нельзя отдать, пока связка с новым ключом не доставлена гостям этого объекта.
        val guestKeyIds = AppState.hostKeys
            .filter { it.host == host && numId in it.numberIds }.map { it.id }.toSet()
        /**
         * pendingBundleRebuilds yields (host, keyId) pairs; a single undelivered bundle for a
         * guest key of this object on this host blocks the upload.
         */
        if (Prefs.pendingBundleRebuilds().any { it.first == host && it.second in guestKeyIds }) {
            note("смена ключа объекта $numId: ожидаем доставки связок оставшимся гостям")
            return false
        }

        // До трёх попыток с паузой 3, 6 и 9 с.
        var sent = false
        var attempt = 1
        /**
         * Attempts are numbered 1 to 3. After a failure the thread sleeps attempt × 3000 ms, so
         * 3000, 6000 and 9000 ms; the last sleep also runs after the third failure, just before
         * the loop exits.
         */
        while (attempt < 4) {
            try {
                val patch = JSONObject().put("data_cipher", cipher)
                val resp = Api.numberUpdate(proxy, token, serverId, patch, host)
                // error() throws IllegalStateException, so a server-side error takes the same
                // retry path as a network failure.
                if (resp.optString("error").isNotBlank()) error(resp.optString("error"))
                // The local cipher is replaced only after the server accepted the patch.
                Prefs.setObjectCipher(numId, cipher)
                note("смена ключа объекта $numId: поколение ${Prefs.objectKeyEpoch(numId)}")
                sent = true
            } catch (e: Throwable) {
                note("смена ключа объекта $numId: запись не отправлена (попытка $attempt), ${e.message}")
                try { Thread.sleep(attempt * 3000L) } catch (ie: InterruptedException) {}
                attempt++
                continue
            }
            // Reached only when the try block completed, ending the loop on the first success.
            break
        }
        /**
         * On total failure, the pending cipher and the rotation queue entry remain, so the next
         * call resends that same cipher without rotating again.
         */
        if (!sent) { note("смена ключа объекта $numId: запись осталась под прежним ключом"); return false }
        /**
         * Both markers are cleared only after a confirmed upload.
         */
        Prefs.setPendingRotatedCipher(numId, null)
        Prefs.clearObjectRotation(numId)
        return true
    }

    /** Выдаёт делегированный ключ: номера и BLE-объекты ограничиваются тем, что есть у
     * ключа-родителя. */
    fun fulfilDelegatedKey(
        keyId: Int, parentKeyId: Int, numberIds: List<Int>, bleIds: List<Int>,
        guestPubB64: String, host: String
    ) {
        // A paused key is skipped entirely, with no share flags, API call or backoff change.
        if (keyId.toString() in Prefs.getPausedKeyIds(host)) return
        val (proxy, token) = Prefs.credsFor(host) ?: return
        // The parent is looked up on the same host only; its number ids become the upper bound for
        // the child.
        val parent = AppState.hostKeys
            .firstOrNull { it.id == parentKeyId && it.host == host }?.numberIds?.toSet() ?: run {
            HostService.getInstance()
                ?.log("fulfil key=$keyId: ключа-родителя $parentKeyId нет — пропуск")
            return
        }
        // Intersects the request with the parent: a request for [1, 2, 5] with parent {1, 2}
        // yields [1, 2].
        val safeNumbers = numberIds.filter { it in parent }
        for (obj in AppState.bleObjects) {
            // Every BLE object gets an explicit flag, so one that is not requested, or not shared
            // with the parent, is set to false and any earlier share is revoked.
            val ok = obj.id in bleIds && Prefs.isBleSharedToKey(host, parentKeyId, obj.id)
            Prefs.setBleSharedToKey(host, keyId, obj.id, ok)
        }
        val hasBle = AppState.bleObjects.any { Prefs.isBleSharedToKey(host, keyId, it.id) }
        // When there is nothing to give, this returns without calling the server; the BLE flags
        // above have already been rewritten.
        if (safeNumbers.isEmpty() && !hasBle) return
        runCatching {
            // An existing guest key is reused, so a guest already holding it can still open the
            // new bundle; otherwise a fresh key is generated.
            val kGuest = Prefs.getKeyGuestKey(host, keyId) ?: Crypto.generateKey()
            // Passing keyId as ownerKeyIdForTemplates makes the bundle include templates, streams,
            // cameras, BLE shares and socket shares.
            val cipher = buildGuestBundle(GuestBundlePayload(
                safeNumbers, Prefs.getKeyWelcome(host, keyId), keyId, host, kGuest))
                .second
            // Seals the bundle key to the guest's public key; ingestGuestBundle opens this
            // key_cipher with the delegate key pair.
            val keyCipher = Crypto.sealKey(guestPubB64, kGuest)
            Api.keyEdit(proxy, token, keyId, safeNumbers, null, null, cipher, keyCipher, host = host)
            // The guest key is stored and the backoff is cleared only after keyEdit returns
            // without throwing; any exception in the block bumps the backoff instead.
            Prefs.setKeyGuestKey(host, keyId, kGuest)
            Prefs.clearRetryBackoff("bundle", keyId)
        }.onFailure { Prefs.bumpRetryBackoff("bundle", keyId) }
    }

    /** Пересобирает связки всех ключей, которым выдан объект [numId]. */
    fun rebuildBundlesForNumber(numId: Int) {
        for (key in AppState.hostKeys) {
            // A key qualifies if it holds numId among its numbers, or if a BLE share is flagged
            // under that same id.
            val hasNumber = numId in key.numberIds
            val hasBle = Prefs.isBleSharedToKey(key.host, key.id, numId)
            if (!hasNumber && !hasBle) continue
            // Passes the key's host so rebuildBundleForKey does not have to resolve it through
            // Api.hostOfKey.
            rebuildBundleForKey(key.id, key.host)
        }
    }

    /** Что войдёт в связку гостя. */
    data class GuestBundlePayload(
        val numberIds: List<Int>,
        val welcome: String = "",
        val ownerKeyIdForTemplates: Int? = null,
        val ownerKeyHost: String = "",
        val kGuestOverride: ByteArray? = null
    )

    /**
     * Returns the bundle key together with the bundle JSON encrypted under it. Keys, epochs and
     * shares are addressed by server id, not local id. When ownerKeyIdForTemplates is null, the
     * bundle carries only object keys, welcome, host label and blocked networks.
     */
    fun buildGuestBundle(payload: GuestBundlePayload): Pair<ByteArray, String> {
        val objKeys = JSONObject()
        val objKeysPrev = JSONObject()
        val objEpochs = JSONObject()
        for (id in payload.numberIds) {
            // A number without a local object key is left out of obj_keys, obj_epoch and
            // obj_keys_prev, yet it is still listed in obj_ids.
            val key = Prefs.getObjectKey(id) ?: continue
            // Entries are keyed by the server id as a string; the guest side parses that string
            // back with toIntOrNull.
            objKeys.put(Prefs.serverIdOf(id).toString(), Crypto.base64UrlEncode(key))
            objEpochs.put(Prefs.serverIdOf(id).toString(), Prefs.objectKeyEpoch(id))
            // The previous key is added when present, so guests can still read records not yet
            // re-encrypted after a rotation.
            Prefs.getObjectKeyPrev(id)
                ?.let { objKeysPrev.put(Prefs.serverIdOf(id).toString(), Crypto.base64UrlEncode(it)) }
        }
        val bundle = JSONObject()
            .put("obj_ids", JSONArray(payload.numberIds.map { Prefs.serverIdOf(it) }))
            .put("obj_keys", objKeys)
            .put("obj_keys_prev", objKeysPrev)
            .put("obj_epoch", objEpochs)
            .put("welcome", payload.welcome)
            .put("host_label", Prefs.getOwnerSelfLabel())
            .put("net_block", JSONArray(Prefs.blockedNets().map {
                // Each blocked network always carries its SSID; the BSSID field is added only when
                // it is known.
                JSONObject().put("", it.ssid).apply { it.bssid?.let { b -> put("", b) } }
            }))
        /**
         * Templates, streams, cameras and shares are attached only when an owner key id is given.
         */
        if (payload.ownerKeyIdForTemplates != null) {
            bundle.put("templates", packTemplates(payload.numberIds, payload.ownerKeyHost, payload.ownerKeyIdForTemplates))
            // Keeps only the numbers this owner key allows to stream; these are listed in streams
            // by server id.
            val streams = payload.numberIds.filter {
                Prefs.getAllowGuestStream(payload.ownerKeyHost, payload.ownerKeyIdForTemplates, it)
            }
            bundle.put("streams", JSONArray(streams.map { Prefs.serverIdOf(it) }))
            val camsJs = JSONObject()
            for (id in streams) {
                val cam = Prefs.getSnapshot(id)
                // A camera with a blank URL is skipped, although its number stays in the streams
                // list.
                if (cam.url.isBlank()) continue
                camsJs.put(Prefs.serverIdOf(id).toString(), JSONObject()
                    .put("", if (cam.enabled) 1 else 0).put("url", cam.url)
                    .put("auth", cam.authType).put("val", cam.authValue)
                    .put("", cam.authHeader).put("int", cam.intervalSec)
                    .put("when", cam.showWhen).put("", cam.contentType))
            }
            bundle.put("cams", camsJs)
            // Optional sections are put only when the packers return non-null, so an empty share
            // set leaves the field absent.
            packBleShares(payload.ownerKeyHost, payload.ownerKeyIdForTemplates)?.let { bundle.put("", it) }
            packSocketShares(payload.ownerKeyHost, payload.ownerKeyIdForTemplates, payload.numberIds)?.let {
                bundle.put("sock", it)
            }
        }
        /**
         * With an override the existing guest key is kept, so current holders can decrypt the
         * bundle; otherwise the caller must deliver the freshly generated key.
         */
        val kGuest = payload.kGuestOverride ?: Crypto.generateKey()
        return kGuest to Crypto.encryptString(kGuest, bundle.toString())
    }

    /** Доступ гостя ключа к объектам-устройствам; null, если выдавать нечего. */
    private fun packSocketShares(hostUrl: String, ownerKeyId: Int, numberIds: List<Int>): JSONObject? {
        val shares = JSONObject()
        // One guest id is used for every device of this key, and it is also the input to
        // deriveGuestKey.
        val guestDid = Prefs.getBleGuestDid(hostUrl, ownerKeyId)
        for (id in numberIds) {
            val number = AppState.hostNumbers.firstOrNull { it.id == id }
            // Only host numbers of type "device" that have an owner secret produce a share.
            if (number == null || number.type != "device") continue
            val secret = Prefs.getSocketOwnerSecret(id) ?: continue
            // Token: guest id (2 bytes LE), valid-until seconds (4 bytes LE, 0 = no limit), one
            // reserved byte; the owner signs it below.
            val nonce = java.nio.ByteBuffer.allocate(7).order(java.nio.ByteOrder.LITTLE_ENDIAN)
                .putShort(guestDid.toShort()).putInt(0).array()
            // The HMAC-SHA256 of the 7-byte token under the owner secret, truncated to its first
            // 16 bytes.
            val token = BleCrypto.hmacSha256(secret, nonce).copyOfRange(0, 16)
            // The per-guest key is derived from the owner secret and the guest id, so each guest
            // id gets a different key.
            val rxKey = BleCrypto.deriveGuestKey(secret, guestDid)
            shares.put(Prefs.serverIdOf(id).toString(), JSONObject()
                .put("guest_id", guestDid)
                .put("token", Base64.encodeToString(nonce, Base64.NO_WRAP))
                .put("", Base64.encodeToString(token, Base64.NO_WRAP))
                .put("", Base64.encodeToString(rxKey, Base64.NO_WRAP)))
        }
        // An empty result becomes null, so buildGuestBundle leaves the "sock" field out.
        return if (shares.length() == 0) null else shares
    }

    /** BLE-объекты, расшаренные ключу; null, если ключ на паузе, он или кто-то из его предков
     * выключен, цепочка предков оборвана или расшаривать нечего. */
    private fun packBleShares(hostUrl: String, ownerKeyId: Int): JSONArray? {
        // A paused key gets no BLE shares at all.
        if (ownerKeyId.toString() in Prefs.getPausedKeyIds(hostUrl)) return null
        // Проход по цепочке предков: цикл или выключенный ключ — ничего не отдаём.
        val byId = AppState.hostKeys.filter { it.host == hostUrl }.associateBy { it.id }
        // The walk starts at the key itself, so the key's own "off" mode also blocks sharing.
        var cursor: HostKeyInfo? = byId[ownerKeyId]
        val seen = mutableSetOf<Int>()
        while (cursor != null) {
            // A failed seen.add means an id came up again, which is a cycle. Example: key 7 with
            // parent 3 whose parent is 7 visits 7, then 3, then 7 again, and returns null.
            if (!seen.add(cursor.id) || cursor.mode == "off") return null
            // A key with no parent is the root, so the walk ends successfully.
            val parentId = cursor.parentKeyId ?: break
            // A parent id that is not among this host's keys breaks the chain and yields null.
            cursor = byId[parentId] ?: return null
        }
        val arr = JSONArray()
        // Current time in seconds, matching the 4-byte valid-until field of the token.
        val now = System.currentTimeMillis() / 1000
        val guestDid = Prefs.getBleGuestDid(hostUrl, ownerKeyId)
        for (obj in AppState.bleObjects) {
            if (!Prefs.isBleSharedToKey(hostUrl, ownerKeyId, obj.id)) continue
            // Expiry is now plus the per-object TTL: with now = 1000 and a TTL of 3600 the token
            // is valid until 4600.
            val validUntil = now + Prefs.getBleTokenTtl(hostUrl, ownerKeyId, obj.id)
            // Token: guest id (2 bytes LE), valid-until seconds (4 bytes LE), one reserved byte;
            // the owner signs it below.
            val nonce = java.nio.ByteBuffer.allocate(7).order(java.nio.ByteOrder.LITTLE_ENDIAN)
                .putShort(guestDid.toShort()).putInt(validUntil.toInt()).array()
            // Signs the token with the object's owner secret and keeps 16 bytes, like the device
            // shares.
            val token = BleCrypto.hmacSha256(obj.ownerSecret, nonce).copyOfRange(0, 16)
            val rxKey = BleCrypto.deriveGuestKey(obj.ownerSecret, guestDid)
            // The state key depends only on the owner secret, so every guest of this object
            // receives the same value.
            val kState = BleCrypto.deriveStateKey(obj.ownerSecret)
            val share = JSONObject()
                .put("", Prefs.serverIdOf(obj.id)).put("did", obj.ownerDeviceId)
                .put("label", obj.label).put("rssi", obj.rssiThreshold)
                .put("token", Base64.encodeToString(nonce, Base64.NO_WRAP))
                .put("", Base64.encodeToString(token, Base64.NO_WRAP))
                .put("", Base64.encodeToString(rxKey, Base64.NO_WRAP))
                .put("kstate", Base64.encodeToString(kState, Base64.NO_WRAP))
                .put("valid_until", validUntil)
            // Пресет аватарки передаётся как есть, собственная картинка — только пометкой "file".
            val avatar = Prefs.getOverride("${obj.id}").second
            // No override leaves avatar_type out, and the guest side then clears its avatar.
            if (avatar != null) {
                share.put("avatar_type", if (avatar.startsWith("preset:")) avatar else "file")
            }
            // The stored guest template is reused, or an empty object when there is none; a radius
            // from the BLE template is written into it when BLE is enabled there, else 30.
            val raw = Prefs.getGuestTemplateRaw(hostUrl, ownerKeyId, obj.id) ?: JSONObject()
            val bleTemplate = Prefs.getBleTemplate(obj.id)
            raw.put("", if (bleTemplate.bleEnabled) bleTemplate.bleRadiusM else 30)
            share.put("", raw)
            arr.put(share)
        }
        // No shared objects gives null, so the field is omitted from the bundle.
        return if (arr.length() == 0) null else arr
    }

    /**
     * Maps server id to the template JSON for each number that has a stored guest template under
     * this owner key; numbers without one are skipped.
     */
    private fun packTemplates(numberIds: List<Int>, hostUrl: String, ownerKeyId: Int): JSONObject {
        val out = JSONObject()
        for (id in numberIds) {
            val tpl = Prefs.getGuestTemplateRaw(hostUrl, ownerKeyId, id) ?: continue
            // Шаблон с геозоной владельца отдаётся уже с подставленной геозоной и сброшенным флагом.
            val outTpl = if (tpl.optBoolean("", false))
                Prefs.serializeGuestTemplate(Prefs.resolveGeoFromOwner(Prefs.parseGuestTemplate(tpl), id).copy(
                        geoFromOwner = false))
            else tpl
            // Either the original raw JSON or the re-serialized resolved template is stored under
            // the server id.
            out.put(Prefs.serverIdOf(id).toString(), outTpl)
        }
        return out
    }

    /** Дописывает строку с отметкой времени в журнал сервиса. */
    private fun note(line: String) {
        // Wrapped in runCatching so logging can never throw to the caller; the return inside the
        // inline lambda exits note when no service is running.
        runCatching {
            val svc = HostService.getInstance() ?: return
            File(svc.filesDir, "").appendText(
                SimpleDateFormat("", Locale.US).format(Date()) + " $line\n")
        }
    }

    /** Заново собирает связку гостя для ключа [keyId] и отправляет её на сервер; при неудаче
     * помечает ключ для повторной пересборки. */
    fun rebuildBundleForKey(keyId: Int, hostHint: String? = null) {
        // Each early exit below only logs through note and does not mark the key for retry.
        val host = hostHint ?: Api.hostOfKey(keyId) ?: return note(
            "rebuild key=$keyId: сервер ключа неизвестен или неоднозначен")
        val (proxy, token) = Prefs.credsFor(host) ?: return note(
            "rebuild key=$keyId: нет привязки к $host")
        val key = AppState.hostKeys
            .firstOrNull { it.id == keyId && it.host == host } ?: return note(
            "rebuild key=$keyId: ключа нет в списке")
        // Without the stored guest key the bundle cannot be encrypted for the key's current
        // holder.
        val kGuest = Prefs.getKeyGuestKey(host, key.id) ?: return note(
            "rebuild key=$keyId: нет второй половины у владельца")
        val welcome = Prefs.getKeyWelcome(host, key.id)
        // Re-encrypts with the same guest key and includes templates, because key.id is passed as
        // the owner key.
        val cipher = rebuildBundle(kGuest, key.numberIds, welcome, key.id, host)
        try {
            // No key_cipher is sent, so the guest keeps opening the bundle with the key it already
            // has.
            val resp = Api.keyEdit(proxy, token, key.id, key.numberIds, null, null, cipher, host = host)
            // "not_found" — ключа на сервере уже нет, пересобирать нечего.
            val err = resp.optString("error")
            if (err.isNotBlank() && err != "not_found") {
                note("rebuild key=$keyId: сервер отказал ($err), повторим")
                // Marking plus backoff lets retryPendingBundles pick this key up later; it also
                // blocks rotateObjectKey's upload.
                Prefs.markBundleNeedsRebuild(host, key.id); Prefs.bumpRetryBackoff("bundle", key.id); return
            }
            // Success and "not_found" both clear the retry state.
            Prefs.clearBundleRebuild(host, key.id); Prefs.clearRetryBackoff("bundle", key.id)
            note("rebuild key=$keyId: связка отправлена, объектов=${key.numberIds.size}")
        } catch (e: Throwable) {
            note("rebuild key=$keyId: отправка не удалась, ${e.message}")
            // Network or parsing failures are handled like a server refusal.
            Prefs.markBundleNeedsRebuild(host, key.id); Prefs.bumpRetryBackoff("bundle", key.id)
        }
    }

    /** Пересобирает связки всех ключей, кроме ещё не подтверждённых. */
    fun rebuildAllBundles() {
        // Обход по снимку списка: сам список могут менять во время обхода.
        for (key in AppState.hostKeys.toList()) {
            // Keys still marked pending are not rebuilt.
            if (key.pending) continue
            // runCatching keeps one failing key from stopping the rest of the loop.
            runCatching { rebuildBundleForKey(key.id, key.host) }
        }
    }

    /** Повторяет отправку связок, помеченных для пересборки, когда подошёл срок повтора. */
    fun retryPendingBundles() {
        for ((h, kid) in Prefs.pendingBundleRebuilds()) {
            // shouldRetryNow applies the backoff that bumpRetryBackoff increased, so keys that
            // keep failing are retried less often.
            if (!Prefs.shouldRetryNow("bundle", kid)) continue
            rebuildBundleForKey(kid, h)
        }
    }

    /**
     * A wrong key, a corrupt cipher or non-JSON plaintext all yield null, because any exception is
     * caught.
     */
    fun readGuestBundle(kGuest: ByteArray, cipher: String): JSONObject? = try {
        JSONObject(Crypto.decryptString(kGuest, cipher))
    } catch (e: Exception) {
        null
    }

    /** Сливает пришедший шаблон владельца [owner] с уже принятым [prev]. При уровне «force»
     * берётся значение владельца; иначе правка гостя сохраняется, если она отличается от
     * прежнего значения владельца [prevOwner]. */
    fun mergeIncomingTemplate(prev: Prefs.GuestTemplate?, owner: Prefs.GuestTemplate,
                              prevOwner: Prefs.GuestTemplate? = null): Prefs.GuestTemplate {
        // Groups the geo fields so they are merged as one unit, never mixing the owner's
        // coordinates with the guest's corridors.
        fun geoOf(t: Prefs.GuestTemplate) = Geo(t.geoLat, t.geoLon, t.geoMode, t.corridors, t.gateRadiusM)

        // Rules are checked in order: "force" takes the owner value, a missing prevOwner takes the
        // fallback, and a guest edit is kept. Example: the previous owner radius was 100 and the
        // guest set 80, so 80 != 100 and 80 is kept; had the guest left 100, the new owner value
        // wins.
        fun <T> pick(level: String?, ownerValue: T, prevValue: T, prevOwnerValue: T?, fallback: T): T = when {
            level == "force" -> ownerValue
            prevOwner == null -> fallback
            prevValue != prevOwnerValue -> prevValue
            else -> ownerValue
        }

        // For boolean toggles the fallback is the owner value.
        fun on(level: String?, ownerValue: Boolean, prevValue: Boolean, prevOwnerValue: Boolean?): Boolean =
            pick(level, ownerValue, prevValue, prevOwnerValue, ownerValue)

        val radiusM = owner.radiusM
        val wifiMinMatch = owner.wifiMinMatch
        // The first bundle for an object takes the owner template as is and records the owner's
        // radius and min-match as caps.
        if (prev == null) {
            return owner.copy(geoFromOwner = false, ownerRadiusMaxM = radiusM, ownerMinMatch = wifiMinMatch)
        }
        val prevGeo = geoOf(prev)
        val ownerGeo = geoOf(owner)
        // The guest's geo is kept as fallback when it has coordinates and either has corridors or
        // the owner has none; otherwise the owner's geo is used.
        val fallbackGeo = if (prevGeo.lat != null && prevGeo.lon != null &&
            (prevGeo.corridors.isNotEmpty() || ownerGeo.corridors.isEmpty())) prevGeo else ownerGeo
        val geo = pick(owner.geoLevel, ownerGeo, prevGeo, prevOwner?.let { geoOf(it) }, fallbackGeo)
        // Under "force" the guest may only be tighter: with an owner radius of 200, a previous 150
        // stays 150, a previous 250 becomes 200, and a missing one becomes 200.
        val geoRadius = if (owner.geoLevel == "force" && radiusM != null) {
            val prevRadius = prev.radiusM
            if (prevRadius != null && prevRadius <= radiusM) prevRadius else radiusM
        } else {
            // Without force the radius follows pick, falling back to the guest's previous radius,
            // else the owner's.
            pick(owner.geoLevel, owner.radiusM, prev.radiusM, prevOwner?.radiusM, prev.radiusM ?: radiusM)
        }
        val minMatch = when {
            // Under "force" the larger of the two counts wins: a previous 2 and an owner 3 give 3.
            owner.wifiLevel == "force" -> maxOf(prev.wifiMinMatch, wifiMinMatch)
            // If the guest never changed the count from the last owner value, it follows the new
            // owner value; otherwise the guest's value stays.
            prevOwner != null && prev.wifiMinMatch == prevOwner.wifiMinMatch -> owner.wifiMinMatch
            else -> prev.wifiMinMatch
        }
        val prevWifi = Triple(prev.wifiMode, prev.wifiConnectBssid, prev.wifiConnectSsid)
        val ownerWifi = Triple(owner.wifiMode, owner.wifiConnectBssid, owner.wifiConnectSsid)
        // Mode, BSSID and SSID are merged together; the fallback is the owner's triple when the
        // guest has no BSSID.
        val wifi = pick(owner.wifiLevel, ownerWifi, prevWifi,
            prevOwner?.let { Triple(it.wifiMode, it.wifiConnectBssid, it.wifiConnectSsid) },
            if (prev.wifiConnectBssid.isEmpty()) ownerWifi else prevWifi)
        val bleRadius = pick(owner.bleLevel, owner.bleRadiusM, prev.bleRadiusM,
            prevOwner?.bleRadiusM, prev.bleRadiusM)
        val bleRadiusMax = owner.ownerBleRadiusMaxM

        // Level fields, combineEnabled, the Wi-Fi lists and the owner caps always come from the
        // owner. The BLE radius is capped at the owner's max: a merged 50 with a max of 40 gives
        // 40.
        return Prefs.GuestTemplate(
            combineMode = pick(owner.combineLevel, owner.combineMode, prev.combineMode,
                prevOwner?.combineMode, owner.combineMode),
            combineEnabled = owner.combineEnabled,
            combineLevel = owner.combineLevel,
            geoEnabled = on(owner.geoLevel, owner.geoEnabled, prev.geoEnabled, prevOwner?.geoEnabled),
            geoLevel = owner.geoLevel,
            geoLat = geo.lat, geoLon = geo.lon,
            radiusM = geoRadius,
            geoMode = geo.mode, corridors = geo.corridors, gateRadiusM = geo.gate,
            ownerRadiusMaxM = radiusM,
            wifiEnabled = on(owner.wifiLevel, owner.wifiEnabled, prev.wifiEnabled, prevOwner?.wifiEnabled),
            wifiLevel = owner.wifiLevel,
            wifiMode = wifi.first, wifiConnectBssid = wifi.second, wifiConnectSsid = wifi.third,
            wifiBssids = owner.wifiBssids,
            wifiSsids = owner.wifiSsids,
            wifiMinMatch = minMatch,
            ownerMinMatch = wifiMinMatch,
            timeEnabled = on(owner.timeLevel, owner.timeEnabled, prev.timeEnabled, prevOwner?.timeEnabled),
            timeLevel = owner.timeLevel,
            timeEntries = pick(owner.timeLevel, owner.timeEntries, prev.timeEntries, prevOwner?.timeEntries,
                if (prev.timeEntries.isEmpty()) owner.timeEntries else prev.timeEntries),
            authEnabled = on(owner.authLevel, owner.authEnabled, prev.authEnabled, prevOwner?.authEnabled),
            authLevel = owner.authLevel,
            authMode = pick(owner.authLevel, owner.authMode, prev.authMode, prevOwner?.authMode,
                prev.authMode ?: owner.authMode),
            confirmEnabled = on(owner.confirmLevel, owner.confirmEnabled, prev.confirmEnabled,
                prevOwner?.confirmEnabled),
            confirmLevel = owner.confirmLevel,
            requireConfirmation = pick(owner.confirmLevel, owner.requireConfirmation, prev.requireConfirmation,
                prevOwner?.requireConfirmation, prev.requireConfirmation ?: owner.requireConfirmation),
            bleEnabled = on(owner.bleLevel, owner.bleEnabled, prev.bleEnabled, prevOwner?.bleEnabled),
            bleLevel = owner.bleLevel,
            bleRadiusM = if (bleRadiusMax != null) minOf(bleRadius, bleRadiusMax) else bleRadius,
            ownerBleRadiusMaxM = owner.ownerBleRadiusMaxM
        )
    }

    /**
     * Returns only the cipher; because kGuest is passed as override, the bundle stays readable
     * with that key.
     */
    fun rebuildBundle(
        kGuest: ByteArray, numberIds: List<Int>, welcome: String,
        ownerKeyIdForTemplates: Int? = null, ownerKeyHost: String = ""
    ): String = buildGuestBundle(
        GuestBundlePayload(numberIds, welcome, ownerKeyIdForTemplates, ownerKeyHost, kGuest)).second

    /** Скачивает связку ключа гостя, расшифровывает её и раскладывает по хранилищу.
     * Возвращает приветствие из связки или null. */
    fun ingestGuestBundle(localKeyId: Int, userKey: String, kGuest: ByteArray?): String? {
        // Uses the host stored with the guest key, else the default server host.
        val host = Prefs.getGuestKeys()
            .firstOrNull { it.localId == localKeyId }?.host ?: Prefs.getServerHost()
        fun dbg(s: String) = runCatching {
            val sv = HostService.getInstance() ?: return@runCatching
            java.io.File(sv.filesDir, "").appendText(java.text.SimpleDateFormat("", java.util.Locale.US)
                .format(java.util.Date()) + " ingest $s\n")
        }
        // A network failure returns null before anything is stored.
        val resp = try {
            Api.keyBundle(userKey, host)
        } catch (e: Exception) {
            dbg("net fail на $host: ${e.javaClass.simpleName}")
            return null
        }
        // A response without a bundle returns null and changes nothing locally.
        val cipher = resp.optString("bundle_cipher").ifBlank { null } ?: run {
            dbg("" + host + " связки у ключа нет"); return null
        }
        val keyCipher = resp.optString("key_cipher").ifBlank { null }
        // Ключ связки, запечатанный для делегата, открывается его ключевой парой.
        val actual = if (keyCipher != null) {
            val peer = Prefs.getDelegatePub(localKeyId)
            val priv = Prefs.getDelegatePriv(localKeyId)
            // Without a delegate key pair, the given kGuest is used even when a key_cipher
            // arrived.
            if (peer == null || priv == null) {
                kGuest
            } else {
                // A successfully opened key is saved as this key's incoming guest key; if opening
                // fails, the given kGuest is used instead.
                Crypto.openKey(priv, peer, keyCipher)
                    ?.also { Prefs.setIncomingGuestKGuest(localKeyId, it) }
                    ?: run { dbg("key_cipher open failed"); kGuest }
            }
        } else kGuest
        // The delegate depth is stored even if decryption then fails.
        Prefs.setIncomingDepth(localKeyId, resp.optInt("delegate_depth", 0))
        // Without any key the bundle cannot be opened yet, so this returns null.
        val k = actual ?: run { dbg("no bundle key yet"); return null }
        val root = readGuestBundle(k, cipher) ?: run { dbg("decrypt failed"); return null }
        dbg("decrypted ok keys=${root.keys().asSequence().toList()}")
        val keys = root.optJSONObject("obj_keys") ?: run { dbg("no obj_keys"); return null }
        // Ids are server ids; a non-numeric id or undecodable key skips only that entry.
        for (sid in keys.keys()) {
            val id = sid.toIntOrNull() ?: continue
            val dec = runCatching { Crypto.base64UrlDecode(keys.optString(sid)) }.getOrNull() ?: continue
            Prefs.setIncomingObjectKey(localKeyId, id, dec)
            // The previous key is stored only when present, non-blank and decodable.
            root.optJSONObject("obj_keys_prev")?.optString(sid)?.ifBlank { null }?.let {
                runCatching { Crypto.base64UrlDecode(it) }.getOrNull()
                    ?.let { prev -> Prefs.setIncomingObjectKeyPrev(localKeyId, id, prev) }
            }
        }
        val welcome = root.optString("welcome").ifBlank { null }
        // A blank welcome saves nothing, so an earlier welcome is not cleared.
        welcome?.let { Prefs.setIncomingWelcome(localKeyId, it) }
        // Имя ключа: от того, кто поделился группой, иначе метка хоста из связки.
        val grp = Prefs.getGuestKeyGrp(localKeyId)
        var label = if (grp == null) null else Prefs.getShareFrom(grp)
        if (label == null) {
            label = root.optString("host_label").ifBlank { null }
        }
        // The label changes only when a share sender or a host label was found.
        if (label != null) Prefs.updateGuestLabel(localKeyId, label)
        val tpls = root.optJSONObject("templates")
        if (tpls == null) dbg("no templates in bundle")
        if (tpls != null) {
            var templatesChanged = false
            for (sid in tpls.keys()) {
                val id = sid.toIntOrNull() ?: continue
                val raw = tpls.optJSONObject(sid) ?: continue
                dbg("" + id + "" + raw.optBoolean("") + " wifi=" + raw.optBoolean("wifi_on") +
                    " time=" + raw.optBoolean("time_on") + " lat=" + raw.has("lat"))
                val template = Prefs.parseGuestTemplate(raw)
                val incoming = Prefs.getIncomingTemplate(localKeyId, id)
                // Merges against the template already stored and the owner template from the
                // previous bundle, so guest edits survive.
                val merged = mergeIncomingTemplate(incoming, template,
                    Prefs.getIncomingOwnerTemplate(localKeyId, id))
                if (merged != incoming) templatesChanged = true
                Prefs.saveIncomingTemplate(localKeyId, id, merged)
                // Stored after the merge, so the next bundle is compared against this owner
                // version.
                Prefs.setIncomingOwnerTemplate(localKeyId, id, raw.toString())
                // The armed entry for this key and object is dropped, so it is re-evaluated under
                // the new template.
                AppState.armedAuto.remove("" + localKeyId + "" + id)
                raw.optBoolean("", false) || raw.optBoolean("wifi_on", false) || raw.optBoolean("time_on", false)
            }
            // The version bump is posted to the main looper and happens only when at least one
            // merged template changed.
            if (templatesChanged) Handler(Looper.getMainLooper()).post { AppState.overridesVersion.value++ }
        }
        val ble = root.optJSONArray("")
        val shares = ArrayList<GuestBleObject>()
        if (ble != null) {
            for (i in 0 until ble.length()) {
                val o = ble.optJSONObject(i) ?: continue
                // Each share is parsed inside runCatching, so a missing required field or bad
                // base64 drops only that share.
                runCatching {
                    val bleId = o.getInt("")
                    val kstate = o.optString("kstate").ifBlank { null }
                    // kstate is optional; a missing or undecodable value becomes null.
                    val kStateBytes = try {
                        kstate?.let { Base64.decode(it, Base64.NO_WRAP) }
                    } catch (e: Throwable) {
                        null
                    }
                    // Defaults apply when fields are absent: RSSI -70, device id 0, valid_until 0.
                    shares.add(GuestBleObject(
                        localKeyId = localKeyId, bleId = bleId,
                        ownerDeviceId = o.optInt("did", 0), label = o.optString("label", ""),
                        rssiThreshold = o.optInt("rssi", -70),
                        token = Base64.decode(o.getString("token"), Base64.NO_WRAP),
                        ownerSig = Base64.decode(o.getString(""), Base64.NO_WRAP),
                        guestKey = Base64.decode(o.getString(""), Base64.NO_WRAP),
                        validUntilSec = o.optLong("valid_until", 0L), kState = kStateBytes))
                    // A per-object template is merged and stored the same way as number templates,
                    // keyed by the BLE id.
                    o.optJSONObject("")?.let { tpl ->
                        val template = Prefs.parseGuestTemplate(tpl)
                        Prefs.saveIncomingTemplate(localKeyId, bleId,
                            mergeIncomingTemplate(Prefs.getIncomingTemplate(localKeyId, bleId),
                                template, Prefs.getIncomingOwnerTemplate(localKeyId, bleId)))
                        Prefs.setIncomingOwnerTemplate(localKeyId, bleId, tpl.toString())
                    }
                    // Пресет ставится, отсутствие аватарки сбрасывает её, "file" оставляет как есть.
                    val avatarType = o.optString("avatar_type").ifBlank { null }
                    // The override key combines the local key id and the BLE id.
                    val key = "" + localKeyId + "" + bleId
                    if (avatarType != null && avatarType.startsWith("preset:")) {
                        Prefs.setAvatarOverride(key, avatarType)
                    } else if (avatarType == null) {
                        Prefs.setAvatarOverride(key, null)
                    }
                }
            }
        }
        // Replaces the whole stored share list for this key, so shares missing from the bundle
        // disappear.
        Prefs.saveIncomingBleObjects(localKeyId, shares)
        Prefs.saveIncomingSocketRaw(localKeyId, root.optJSONObject("sock"))
        // A missing list is normalized to "[]" and compared as a string to detect changes.
        val netBlock = (root.optJSONArray("net_block") ?: JSONArray()).toString()
        val netBlockChanged = Prefs.getGuestBlockedNetsRaw(localKeyId) != netBlock
        Prefs.setGuestBlockedNets(localKeyId, netBlock)
        // Network re-routing errors are ignored; websockets reconnect only when the
        // blocked-network list changed.
        runCatching {
            NetRoute.ensureCellular()
            NetRoute.dropPooled()
            if (netBlockChanged) WsClient.reconnectAll("net_block changed")
            NetRoute.recheck()
        }

        // Removes this key's entries before adding the new ones, so repeated ingests don't
        // duplicate them; hidden shares are left out.
        AppState.guestBleObjects.removeAll { it.localKeyId == localKeyId }
        AppState.guestBleObjects.addAll(shares.filterNot { Prefs.isIncomingBleHidden(it.localKeyId, it.bleId) })
        runCatching { HostService.getInstance()?.let { BleScanRegistrar.ensure(it) } }
        HostService.getInstance()?.ensureGeoTracker()

        val streams = mutableSetOf<Int>()
        // A missing streams array stores an empty set, revoking earlier stream permission.
        root.optJSONArray("streams")?.let { a -> for (i in 0 until a.length()) streams.add(a.optInt(i)) }
        Prefs.setIncomingStreamsAllowed(localKeyId, streams)
        val cams = root.optJSONObject("cams") ?: JSONObject()
        val camIds = mutableSetOf<Int>()
        for (sid in cams.keys()) {
            val id = sid.toIntOrNull() ?: continue
            val raw = cams.optJSONObject(sid) ?: continue
            // Every listed camera id is recorded, but its config is stored only when the id is in
            // streams; otherwise it is cleared to null.
            camIds.add(id)
            // Камера сохраняется, только пока гостю разрешён поток этого объекта.
            Prefs.setIncomingSnapshot(localKeyId, id,
                if (id in streams) Prefs.SnapshotConfig(
                    enabled = raw.optInt("", 0) == 1,
                    url = raw.optString("url"),
                    authType = raw.optString("auth", "none"),
                    authValue = raw.optString("val"),
                    authHeader = raw.optString(""),
                    intervalSec = raw.optInt("int", 5),
                    showWhen = raw.optString("when", "call"),
                    contentType = raw.optString("", "jpeg"),
                ) else null)
        }
        // Камеры, которых больше нет в связке, стираются.
        for (id in Prefs.getIncomingSnapshotIds(localKeyId)) {
            // Cameras stored earlier but absent from this bundle are cleared.
            if (id !in camIds) Prefs.setIncomingSnapshot(localKeyId, id, null)
        }
        // The final version bump always happens, even when nothing changed.
        Handler(Looper.getMainLooper()).post { AppState.overridesVersion.value++ }
        // Returns the welcome, or null when the bundle's welcome was blank.
        return welcome
    }

    /** Делит сшитую строку на пользовательский ключ (32 знака) и ключ гостя (32 байта). */
    private fun splitBlob(blob: String): ParsedKey? {
        // The length must be 75: 32 user-key characters followed by 43 base64url characters, which
        // is the unpadded encoding of 32 bytes.
        if (blob.length != 75) return null
        val userKey = blob.substring(0, 32)
        if (!USER_KEY_RE.matches(userKey)) return null
        // A decode failure or a wrong byte length gives null rather than a partial key.
        val kGuest = runCatching { Crypto.base64UrlDecode(blob.substring(32)) }.getOrNull()
            ?.takeIf { it.size == 32 } ?: return null
        return ParsedKey(userKey, kGuest)
    }

    /** Разбирает введённый ключ: ссылку, ссылку приложения или сшитую строку. */
    fun parseKeyInput(raw: String): ParsedKey? {
        // Whitespace around pasted input is ignored, and an empty input is rejected.
        val input = raw.trim()
        if (input.isEmpty()) return null
        var s = input
        // The first form tried extracts a blob; the host is added only when an https "/key#" link
        // is present. If splitBlob fails, the later forms are still tried.
        Regex("").find(input)?.groupValues?.get(1)?.let { blob ->
            splitBlob(blob)?.let { key ->
                val host = Regex("https?://([^/]+)/key#").find(input)?.groupValues?.getOrNull(1)
                return if (host != null) key.copy(host = host) else key
            }
        }
        // The query is split into name=value pairs; parts without '=' are dropped, and duplicate
        // names keep the last value, since toMap does so.
        Regex("entrixy:(?://)?key\\?(\\S+)").find(input)?.groupValues?.get(1)?.let { query ->
            val params = query.split(*charArrayOf()).mapNotNull { part ->
                val i = part.indexOf('=')
                if (i < 0) null else part.substring(0, i) to part.substring(i + 1)
            }.toMap()
            val blob = params[""]
            // The blob must pass the pattern and splitBlob; a blank host parameter is treated as
            // absent.
            if (blob != null && Regex("").matches(blob)) {
                splitBlob(blob)?.let { key ->
                    val host = params[""]?.takeUnless { it.isBlank() }
                    return if (host != null) key.copy(host = host) else key
                }
            }
        }
        // Any "entrixy:k?" link found in the text replaces s; otherwise s stays the trimmed input.
        Regex("entrixy:(?://)?k\\?[A-Za-z0-9_=&%-]+").find(input)?.value?.let { s = it }
        if (!s.startsWith("calvovik:k?") && !s.startsWith("calvovik://k?")) {
            // Anything not in the "calvovik:k?" form is accepted only as a bare concatenated
            // string.
            return if (KEY_BLOB_RE.matches(s)) splitBlob(s) else null
        }
        val params = s.substringAfter('?').split(*charArrayOf()).mapNotNull { part ->
            val i = part.indexOf('=')
            if (i < 0) null else part.substring(0, i) to part.substring(i + 1)
        }.toMap()
        // The user key must be present, non-blank and match USER_KEY_RE.
        val userKey = params[""]?.takeUnless { it.isBlank() } ?: return null
        if (!USER_KEY_RE.matches(userKey)) return null
        val encoded = params[""] ?: return null
        // The guest key must decode to exactly 32 bytes; this form carries no host.
        val kGuest = runCatching { Crypto.base64UrlDecode(encoded) }.getOrNull()
            ?.takeIf { it.size == 32 } ?: return null
        return ParsedKey(userKey, kGuest)
    }
}
