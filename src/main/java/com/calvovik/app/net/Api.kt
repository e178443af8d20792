/*
 * Wraps the app's REST calls to its servers. Each endpoint method builds a JSON body and passes it
 * to post, or to postSigned when it needs a guest signature. Both of these go through send, which
 * retries once only for connection-level failures and then updates AppState.serverConnected and
 * the offline notice. The *Owned helpers and the hostOf* functions first pick a local object's
 * host from Prefs and AppState and look up that host's credentials, then call the plain endpoint.
 * postSigned also reads and updates the device-key-bound flag that keyBind sets in Prefs.
 * postRawCode is a separate path on Net.webhook with its own redirect handling.
 */
package com.calvovik.app.net

import android.util.Log
import com.calvovik.app.data.AppState
import com.calvovik.app.data.ObjAccess
import com.calvovik.app.host.HostService
import com.calvovik.app.store.GuestSign
import com.calvovik.app.store.Prefs
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLHandshakeException
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object Api {
    /**
     * Host used by promo, crashReport and versionCheck, whatever Prefs.serverHost is set to.
     */
    private const val UPDATE_HOST = "vendor.example"
    /**
     * Paths whose failures mark the server disconnected but never raise offlineNotice. noteOffline
     * checks both the full path and the part before '?'. So "key_delegate.php?a=list" matches, but
     * "key_delegate.php?a=create" reduces to "key_delegate.php", which is not listed, so it still
     * raises the notice.
     */
    private val BACKGROUND = setOf(
        "host_sync.php", "version_check.php", "crash_report.php", "message_ack.php",
        "key_bundle.php", "promo.php",
        "key_delegate.php?a=info", "key_delegate.php?a=list",
    )

    /**
     * Public constant that resolveKeyHost adds as a fixed probe candidate after the configured
     * server host.
     */
    const val TRUSTED_HOST = "vendor.example"

    /**
     * Getters, so BASE and WS are rebuilt from Prefs.serverHost on every read and follow host
     * changes without a restart.
     */
    val BASE: String get() = "https://${Prefs.serverHost}"
    val WS: String get() = "wss://${Prefs.serverHost}/ws"
    /**
     * Media type for every POST body built here, and visible to other classes in the module.
     */
    internal val JSON: MediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * Evaluated on each use rather than stored in this object, so each request asks NetRoute for
     * the Net.rest client.
     */
    private val http: OkHttpClient get() = NetRoute.client(Net.rest)
    
    /**
     * Returned by the *Owned helpers when no host or no credentials can be found, so no request is
     * sent. Callers see it through the usual "error" field, the same way as a server error.
     */
    private fun noAccount() = JSONObject().put("error", "no_account")

    /**
     * Lookup order is the first element of the Prefs server ref, then the host on the AppState
     * number entry, then the default host, and each blank value falls through to the next.
     * Example: an empty ref and an entry host "h1" give "h1".
     */
    fun hostOfNumber(numId: Int): String {
        val ref = Prefs.serverRefOf(numId)?.first?.takeIf { it.isNotBlank() }
        if (ref != null) return ref
        return AppState.hostNumbers.find { it.id == numId }?.host?.takeIf { it.isNotBlank() }
            ?: Prefs.serverHost
    }
    /**
     * Returns a host only when every matching hostKeys entry with a non-blank host names the same
     * one. Zero hosts or two distinct hosts give null, which makes keyRevokeOwned and
     * messageSendOwned answer no_account.
     */
    fun hostOfKey(keyId: Int): String? =
        AppState.hostKeys.filter { it.id == keyId }
            .map { it.host }.filter { it.isNotBlank() }.distinct().singleOrNull()
    /**
     * Reads only AppState, not Prefs. Ids with no entry or a blank host are skipped, and null
     * means none had a host.
     */
    fun hostOfNumbersOrNull(ids: List<Int>): String? =
        ids.mapNotNull { id -> AppState.hostNumbers.find { it.id == id }?.host?.takeIf { it.isNotBlank() } }
            .distinct().firstOrNull()

    /**
     * Number hosts come from AppState only, while each BLE id goes through hostOfBle, which always
     * yields a value. Example: ids [1] on "h1" plus bleIds [9] with no ref gives ["h1", default
     * host], logs a warning and returns "h1". Number hosts are placed before BLE hosts, so they
     * win.
     */
    fun hostOfNumbers(ids: List<Int>, bleIds: List<Int> = emptyList()): String {
        val hosts = (ids.mapNotNull { id ->
            AppState.hostNumbers.find { it.id == id }?.host?.takeIf { it.isNotBlank() }
        } + bleIds.map { id -> hostOfBle(id) }).distinct()
        if (hosts.size > 1)
            Log.w("Api", "ключ на объекты разных серверов: $hosts, берём ${hosts.first()}")
        return hosts.firstOrNull() ?: Prefs.serverHost
    }

    /**
     * Unlike hostOfNumber, this never consults AppState. A missing or blank ref goes straight to
     * the default host.
     */
    fun hostOfBle(bleId: Int): String =
        Prefs.serverRefOf(bleId)?.first?.takeIf { it.isNotBlank() } ?: Prefs.serverHost

    /**
     * The local id is translated with serverIdOf before sending. The cipher is copied into Prefs
     * only when the reply has a blank error and the fields include data_cipher.
     */
    fun numberUpdateOwned(numId: Int, fields: JSONObject): JSONObject {
        val host = hostOfNumber(numId)
        val (d, s) = Prefs.credsFor(host) ?: return noAccount()
        val resp = numberUpdate(d, s, Prefs.serverIdOf(numId), fields, host)
        if (resp.optString("error").isBlank() && fields.has("data_cipher"))
            Prefs.setObjectCipher(numId, fields.getString("data_cipher"))
        return resp
    }

    fun numberDeleteOwned(numId: Int): JSONObject {
        val host = hostOfNumber(numId)
        val (d, s) = Prefs.credsFor(host) ?: return noAccount()
        // Nothing local is changed here after a successful delete.
        return numberDelete(d, s, Prefs.serverIdOf(numId), host)
    }

    /**
     * Maps positionally, keeping order and duplicates.
     */
    fun serverIds(ids: List<Int>): List<Int> = ids.map { Prefs.serverIdOf(it) }

    /**
     * Each entry is serialised under its server id, not the local map key.
     */
    private fun accessJson(access: Map<Int, ObjAccess>): JSONArray =
        JSONArray(access.map { (localId, a) -> a.toJson(Prefs.serverIdOf(localId)) })

    fun keyRevokeOwned(keyId: Int): JSONObject {
        val host = hostOfKey(keyId) ?: return noAccount()
        val (d, s) = Prefs.credsFor(host) ?: return noAccount()
        // keyId is sent as is, without the serverIdOf translation that number ids get.
        return keyRevoke(d, s, keyId, host)
    }

    fun messageSendOwned(keyId: Int, cipher: String): JSONObject {
        val host = hostOfKey(keyId) ?: return noAccount()
        val (d, s) = Prefs.credsFor(host) ?: return noAccount()
        return messageSend(d, s, keyId, cipher, host)
    }

    fun guestCall(userKey: String, numberId: Int): JSONObject {
        // The host comes from the guest key entry when there is one. The press object and the
        // signed request then use that same host.
        val host = Prefs.guestKeys.find { it.key == userKey }?.host ?: Prefs.serverHost
        val body = JSONObject().put("number_id", numberId)
            .put("press", GuestSign.pressJson(userKey, host, numberId, ""))
        return postSigned("guest_call.php", body, userKey, host)
    }

    @Throws(IOException::class)
    fun postRaw(url: String, body: JSONObject): String = postRawCode(url, body).second

    // Follows at most one redirect, and only to the same host without dropping HTTPS.
    @Throws(IOException::class)
    fun postRawCode(url: String, body: JSONObject): Pair<Int, String> {
        // Serialised once, so a followed redirect re-POSTs the identical bytes; a new POST is
        // built even for 301 and 302.
        val payload = body.toString()
        var cur = url
        repeat(2) {
            val hop = Net.webhook.newCall(
                Request.Builder().url(cur).post(payload.toRequestBody(JSON)).build()
            ).execute().use { r ->
                if (r.code in setOf(301, 302, 307, 308) && it == 0) {
                    val target = r.header("Location")?.let { loc -> r.request.url.resolve(loc) }
                    val origin = r.request.url
                    if (target != null && target.host.equals(origin.host, ignoreCase = true) &&
                        (!origin.isHttps || target.isHttps)) return@use target.toString()
                }
                // Any other response, or a redirect on the second hop where it is 1, ends the
                // function here.
                return r.code to (r.body?.string() ?: "")
            }
            // Reached only when the use block returned a resolved redirect target.
            cur = hop
        }
        return 0 to ""
    }

    internal fun noteOffline(path: String = "") {
        // Always clears the connected flag; only the user-facing notice depends on the path and on
        // the foreground state.
        AppState.serverConnected.value = false
        if (path in BACKGROUND || path.substringBefore('?') in BACKGROUND) return
        if (AppState.appForeground.value) AppState.offlineNotice.value = true
    }

    // True when the request most likely never reached the server, so a retry is safe.
    private fun notSent(e: IOException): Boolean =
        e is UnknownHostException || e is ConnectException ||
            e is NoRouteToHostException || e is SSLHandshakeException ||
            (e is SocketTimeoutException && e.message?.contains("connect", ignoreCase = true) == true)

    /**
     * Parses the body whatever the HTTP status, and treats a missing body as "{}". A non-JSON body
     * throws JSONException, which is not an IOException, so send neither retries it nor touches
     * the connection flags.
     */
    private fun sendOnce(build: () -> Request): JSONObject =
        http.newCall(build()).execute().use { r ->
            JSONObject(r.body?.string() ?: "{}")
        }

    /**
     * Logs only while a HostService instance exists. The query string is dropped from the path and
     * the message is cut to 120 characters.
     */
    private fun sendLogFail(host: String, path: String, attempt: Int, e: IOException) {
        HostService.instance?.log(
            "rest fail #$attempt host=$host path=${path.substringBefore('?')} cls=${e.javaClass.simpleName} msg='${e.message?.take(120).orEmpty()}'")
    }

    private fun send(host: String, path: String, build: () -> Request): JSONObject {
        val resp = try {
            sendOnce(build)
        } catch (e: IOException) {
            sendLogFail(host, path, 1, e)
            // For an error such as a read timeout after the request went out, the request is not
            // repeated. It is only reported offline and rethrown.
            if (!notSent(e)) {
                noteOffline(path)
                throw e
            }
            // An interrupted pause is swallowed and the second attempt starts at once.
            try { Thread.sleep(1_000) } catch (_: InterruptedException) {}
            try {
                // build is called again, so the retry gets a freshly built request, headers
                // included.
                sendOnce(build)
            } catch (e2: IOException) {
                sendLogFail(host, path, 2, e2)
                noteOffline(path)
                throw e2
            }
        }
        // Reached after any parsed reply, including one that carries an error. The write is
        // skipped when the flag is already true.
        if (!AppState.serverConnected.value) AppState.serverConnected.value = true
        return resp
    }

    fun post(path: String, body: JSONObject, host: String = Prefs.serverHost): JSONObject {
        // This mutates the caller's JSONObject. A failure in Prefs.fpFor is swallowed and the
        // request goes out without device_fp.
        if (body.has("device_secret") && !body.has("device_fp")) runCatching { body.put("device_fp", Prefs.fpFor(host)) }
        // Serialised once before send, so both attempts carry the same body even though build runs
        // per attempt.
        val payload = body.toString()
        return send(host, path) {
            Request.Builder().url("https://$host/api/$path")
                .post(payload.toRequestBody(JSON)).build()
        }
    }

    fun postSigned(path: String, body: JSONObject, userKey: String,
                   host: String = Prefs.serverHost): JSONObject {
        val payload = body.toString()
        // Example: "key_delegate.php?a=list" gives the action "key_delegate" used in the signature
        // headers.
        val action = path.substringBefore('?').removeSuffix(".php")
        // Called per attempt, so GuestSign.headers runs again for each send, and again for the
        // retry below.
        fun build() = Request.Builder().url("https://$host/api/$path")
            .post(payload.toRequestBody(JSON)).apply {
                GuestSign.headers(userKey, action, payload).forEach { (k, v) -> addHeader(k, v) }
            }.build()
        val resp = send(host, path, ::build)
        val keyHash = GuestSign.keyHash(userKey)
        // A rejected device-bound signature is retried once without the device key binding.
        if (resp.optString("error") in setOf("bad_key", "not_found", "auth")
            && Prefs.isDeviceKeyBound(keyHash)) {
            Prefs.setDeviceKeyBound(keyHash, false)
            val retry = send(host, path, ::build)
            if (retry.optString("error") in setOf("bad_key", "not_found", "auth")) {
                Prefs.setDeviceKeyBound(keyHash, true)
                HostService.instance?.log(
                    "signed $path host=$host: обе пары не подошли, привязка сохранена")
            }
            return retry
        }
        return resp
    }

    /**
     * device_fp is passed explicitly, so post does not inject Prefs.fpFor. dryRun adds dry_run=1.
     */
    fun hostClaim(id: String, secret: String, deviceFp: String,
                  host: String = Prefs.serverHost, dryRun: Boolean = false) =
        post("host_claim.php", JSONObject().put("device_id", id)
            .put("device_secret", secret).put("device_fp", deviceFp)
            .apply { if (dryRun) put("dry_run", 1) }, host)

    /**
     * Serialised on registerLock. Stored credentials for the host are returned as a synthetic
     * reply marked existing=1 with no network call, and force skips that lookup.
     */
    fun registerHost(label: String, host: String = Prefs.serverHost,
                     accountToken: String? = null, force: Boolean = false): JSONObject = synchronized(registerLock) {
        val cur = if (force) null else Prefs.credsFor(host)
        if (cur != null) {
            JSONObject().put("device_id", cur.first).put("device_secret", cur.second).put("existing", 1)
        } else registerHostRaw(label, host, accountToken)
    }
    private val registerLock = Any()

    /**
     * The body may end up as an empty object when there is no account token and no access code for
     * the host.
     */
    private fun registerHostRaw(label: String, host: String, accountToken: String?): JSONObject =
        post("register_host.php", JSONObject().apply {
            if (!accountToken.isNullOrBlank()) put("account_token", accountToken)
            val code = Prefs.accessCodeFor(host)
            if (code.isNotBlank()) put("access_code", code)
        }, host)

    fun accountLogin(email: String, password: String, host: String = Prefs.serverHost) =
        post("pwa_login.php", JSONObject().put("email", email).put("password", password), host)

    /**
     * A null token is sent as an empty string rather than omitted.
     */
    fun hostAccount(id: String, secret: String, accountToken: String?, host: String = Prefs.serverHost) =
        post("host_account.php", JSONObject()
            .put("device_id", id).put("device_secret", secret)
            .put("account_token", accountToken ?: ""), host)

    /**
     * When deviceFp is null or blank, the body still has device_secret, so post fills device_fp
     * from Prefs.fpFor(host).
     */
    fun hostSync(id: String, secret: String, deviceFp: String? = null, host: String = Prefs.serverHost) =
        post("host_sync.php", JSONObject().put("device_id", id)
            .put("device_secret", secret).apply {
                if (!deviceFp.isNullOrBlank()) put("device_fp", deviceFp)
            }, host)

    /**
     * type defaults to "call", and each optional field is added only when non-null. A blank
     * webhookUrl is still sent.
     */
    fun numberAdd(id: String, secret: String, phone: String, label: String,
                  type: String = "call", webhookUrl: String? = null,
                  webhookSecret: String? = null, webhookMode: String? = null,
                  deviceIdRef: Int? = null, dataCipher: String? = null,
                  host: String = Prefs.serverHost) =
        post("number_add.php", JSONObject().put("device_id", id)
            .put("device_secret", secret).put("type", type).apply {
                if (webhookUrl != null) put("webhook_url", webhookUrl)
                if (webhookSecret != null) put("webhook_secret", webhookSecret)
                if (webhookMode != null) put("webhook_mode", webhookMode)
                if (deviceIdRef != null) put("device_id_ref", deviceIdRef)
                if (dataCipher != null) put("data_cipher", dataCipher)
            }, host)

    /**
     * The fields are copied after the base keys, so a field named "id" or "device_id" overwrites
     * them. numId goes out unchanged, and numberUpdateOwned passes an id already translated.
     */
    fun numberUpdate(id: String, secret: String, numId: Int, fields: JSONObject,
                     host: String = Prefs.serverHost) =
        post("number_update.php", JSONObject()
            .put("device_id", id).put("device_secret", secret).put("id", numId)
            .apply { for (k in fields.keys()) put(k, fields.get(k)) }, host)

    /**
     * Always targets the default host.
     */
    fun deviceRegister(id: String, secret: String, label: String) =
        post("device_register.php", JSONObject()
            .put("device_id", id).put("device_secret", secret), Prefs.serverHost)

    fun deviceClaim(id: String, secret: String, claimCode: String) =
        post("device_claim.php", JSONObject().put("device_id", id)
            .put("device_secret", secret).put("claim_code", claimCode), Prefs.serverHost)

    /**
     * Bypasses send, so there is no retry and no change to the connection or offline flags, and
     * the HTTP status is returned. An unreadable or non-JSON body becomes an empty object, and
     * IOException propagates.
     */
    @Throws(IOException::class)
    fun deviceClaimEx(id: String, secret: String, claimCode: String,
                      host: String = Prefs.serverHost): Pair<Int, JSONObject> {
        val body = JSONObject().put("device_id", id)
            .put("device_secret", secret).put("claim_code", claimCode)
        val req = Request.Builder().url("https://$host/api/device_claim.php")
            .post(body.toString().toRequestBody(JSON)).build()
        http.newCall(req).execute().use { r ->
            val j = try { JSONObject(r.body?.string() ?: "{}") } catch (_: Exception) { JSONObject() }
            return r.code to j
        }
    }

    fun numberDelete(id: String, secret: String, numId: Int, host: String = Prefs.serverHost) =
        post("number_delete.php", JSONObject()
            .put("device_id", id).put("device_secret", secret).put("id", numId), host)

    fun messageSend(id: String, secret: String, userKeyId: Int, cipher: String,
                    host: String = Prefs.serverHost) =
        post("message_send.php", JSONObject()
            .put("device_id", id).put("device_secret", secret)
            .put("user_key_id", userKeyId).put("cipher", cipher), host)

    fun messageAck(userKey: String, kind: String, cipherHash: String): JSONObject {
        // message_ack.php is in BACKGROUND, so a failure here never raises the offline notice.
        val host = Prefs.guestKeys.find { it.key == userKey }?.host ?: Prefs.serverHost
        return postSigned("message_ack.php",
            JSONObject().put("kind", kind).put("h", cipherHash), userKey, host)
    }

    fun keyBind(userKey: String, deviceFp: String, host: String = Prefs.serverHost): JSONObject {
        val resp = postSigned("key_bind.php",
            JSONObject().put("device_fp", deviceFp)
                .put("device_pub", GuestSign.devicePublicKeyB64(userKey, deviceFp)),
            userKey, host)
        // The Prefs flag is set only when the reply has device_key true; any other reply leaves it
        // unchanged.
        if (resp.optBoolean("device_key"))
            Prefs.setDeviceKeyBound(GuestSign.keyHash(userKey), true)
        return resp
    }

    @Throws(IOException::class)
    fun keyMove(userKey: String, oldFp: String, newFp: String, host: String): JSONObject {
        val payload = JSONObject()
            .put("device_fp", newFp)
            .put("device_pub", GuestSign.devicePublicKeyB64(userKey, newFp))
            .put("move", 1)
            .toString()
        val req = Request.Builder().url("https://$host/api/key_bind.php")
            .post(payload.toRequestBody(JSON))
            .apply {
                GuestSign.headersAs(userKey, oldFp, "key_bind", payload)
                    .forEach { (k, v) -> addHeader(k, v) }
            }
            .build()
        http.newCall(req).execute().use { r -> return JSONObject(r.body?.string() ?: "{}") }
    }

    @Throws(IOException::class)
    fun meta(host: String = Prefs.serverHost): JSONObject {
        // A plain GET, outside send's retry and connection tracking.
        val req = Request.Builder().url("https://$host/api/meta.php").build()
        http.newCall(req).execute().use { r -> return JSONObject(r.body?.string() ?: "{}") }
    }

    /**
     * Any failure (network or parse) yields "v1", and a suite list with no match yields null.
     * Missing suites pass an empty list to agree.
     */
    fun agreedSuite(host: String): String? = runCatching {
        val proto = meta(host).optJSONObject("protocol")
        val arr = proto?.optJSONArray("suites")
        // When arr is null the range is 0 until 0, so the !! is never evaluated.
        val suites = (0 until (arr?.length() ?: 0)).map { arr!!.getString(it) }
        GuestSign.agree(suites)
    }.getOrDefault("v1")

    /**
     * Number and BLE ids are translated to server ids, and delegate_depth is always sent. org_id
     * goes only when positive. Key hash, public key and suite "v1" go only when userKey is given.
     * The org_labels keys are the map's own ids turned into strings.
     */
    fun keyCreate(id: String, secret: String, label: String, numberIds: List<Int>,
                  forceWhenBusy: Boolean = false, bundleCipher: String? = null,
                  userKey: String? = null, nativeOnly: Boolean = false,
                  orgCode: String? = null,
                  orgId: Int = 0, delegateDepth: Int = 0,
                  orgLabels: Map<Int, String>? = null, bleIds: List<Int> = emptyList(),
                  access: Map<Int, ObjAccess> = emptyMap(),
                  host: String = Prefs.serverHost): JSONObject =
        post("key_create.php", JSONObject().put("device_id", id)
            .put("device_secret", secret)
            .put("number_ids", JSONArray(serverIds(numberIds)))
            .put("ble_ids", JSONArray(serverIds(bleIds)))
            .put("force_when_busy", forceWhenBusy)
            .put("native_only", nativeOnly).apply {
                if (access.isNotEmpty()) put("objects", accessJson(access))
                if (bundleCipher != null) put("bundle_cipher", bundleCipher)
                if (userKey != null) {
                    put("key_hash", GuestSign.keyHash(userKey))
                    put("sign_pub", GuestSign.publicKeyB64(userKey))
                    put("suite", "v1")
                }
                if (orgCode != null) put("org_code", orgCode)
                if (orgId > 0) put("org_id", orgId)
                put("delegate_depth", delegateDepth)
                if (!orgLabels.isNullOrEmpty())
                    put("org_labels", JSONObject().apply {
                        orgLabels.forEach { (nid, lbl) -> put(nid.toString(), lbl) }
                    })
            }, host)

    /**
     * The path carries a query, and its part before '?' is not in BACKGROUND, so failures raise
     * the notice.
     */
    fun orgInvite(code: String, host: String = Prefs.serverHost) =
        post("company.php?a=invite", JSONObject().put("code", code), host)

    fun orgClaim(id: String, secret: String, code: String, host: String = Prefs.serverHost) =
        post("company.php?a=claim", JSONObject()
            .put("device_id", id).put("device_secret", secret).put("code", code), host)

    fun keyResolve(id: String, secret: String, userKey: String, host: String = Prefs.serverHost) =
        post("key_resolve.php", JSONObject().put("device_id", id)
            .put("device_secret", secret).put("key_hash", GuestSign.keyHash(userKey)), host)

    /**
     * The default ageDays of -1 leaves age_days out; 0 or more is sent.
     */
    fun promo(lang: String, version: String, installId: String? = null,
              tags: List<String> = emptyList(), ageDays: Int = -1): JSONObject =
        post("promo.php", JSONObject()
            .put("lang", lang).put("version", version).apply {
                if (!installId.isNullOrBlank()) put("install_id", installId)
                if (ageDays >= 0) put("age_days", ageDays)
                if (tags.isNotEmpty()) put("tags", JSONArray(tags))
            }, UPDATE_HOST)

    /**
     * iid comes from Prefs.logUploadId, and the request goes to the update host.
     */
    fun crashReport(log: String, version: String, device: String,
                    appVersion: String = ""): JSONObject =
        post("crash_report.php", JSONObject()
            .put("log", log).put("version", version).put("device", device)
            .put("app_version", appVersion).put("iid", Prefs.logUploadId()), UPDATE_HOST)

    fun versionCheck(version: String): JSONObject =
        post("version_check.php", JSONObject().put("version", version), UPDATE_HOST)

    fun keySetMode(id: String, secret: String, keyId: Int, mode: String,
                   host: String = Prefs.serverHost) =
        post("key_set_mode.php", JSONObject().put("device_id", id)
            .put("device_secret", secret).put("id", keyId).put("mode", mode), host)

    /**
     * number_ids is always sent, as [] for an empty list. ble_ids goes only when bleIds is
     * non-null, and objects only for a non-empty access map. The reply is returned unchanged after
     * logging.
     */
    fun keyEdit(id: String, secret: String, keyId: Int, numberIds: List<Int>,
                label: String? = null, forceWhenBusy: Boolean? = null,
                bundleCipher: String? = null,
                keyCipher: String? = null,
                orgLabels: Map<Int, String>? = null,
                bleIds: List<Int>? = null,
                access: Map<Int, ObjAccess>? = null,
                host: String = Prefs.serverHost): JSONObject {
        val resp = post("key_edit.php", JSONObject().put("device_id", id)
            .put("device_secret", secret).put("id", keyId)
            .put("number_ids", JSONArray(serverIds(numberIds))).apply {
                if (bleIds != null) put("ble_ids", JSONArray(serverIds(bleIds)))
                if (access != null && access.isNotEmpty()) put("objects", accessJson(access))
                if (forceWhenBusy != null) put("force_when_busy", forceWhenBusy)
                if (bundleCipher != null) put("bundle_cipher", bundleCipher)
                if (keyCipher != null) put("key_cipher", keyCipher)
                if (!orgLabels.isNullOrEmpty())
                    put("org_labels", JSONObject().apply {
                        orgLabels.forEach { (nid, lbl) -> put(nid.toString(), lbl) }
                    })
            }, host)
        val err = resp.optString("error")
        if (err.isNotBlank())
            HostService.instance?.log("key_edit $keyId host=$host err=$err")
        // Logs ids listed under "revoked" in the reply, and only when that array is non-empty.
        resp.optJSONArray("revoked")?.let { rev ->
            if (rev.length() > 0)
                HostService.instance?.log(
                    "key_edit $keyId: отозваны переданные дальше $rev")
        }
        return resp
    }

    fun keyRevoke(id: String, secret: String, keyId: Int, host: String = Prefs.serverHost) =
        post("key_revoke.php", JSONObject().put("device_id", id)
            .put("device_secret", secret).put("id", keyId), host)

    fun keyCheck(id: String, secret: String, userKey: String, host: String = Prefs.serverHost) =
        post("key_check.php", JSONObject().put("device_id", id)
            .put("device_secret", secret).put("key_hash", GuestSign.keyHash(userKey)), host)

    fun keyBundle(userKey: String, host: String = Prefs.serverHost) =
        postSigned("key_bundle.php", JSONObject(), userKey, host)

    // Probes the known hosts in order and returns the first one that recognises the key.
    fun resolveKeyHost(userKey: String, hint: String? = null): String? {
        // A LinkedHashSet keeps the first position and drops repeats. If the hint sanitises to the
        // server host, that host is probed once, ahead of the rest.
        val cand = LinkedHashSet<String>()
        if (!hint.isNullOrBlank()) cand += Prefs.sanitizeHost(hint)
        cand += Prefs.serverHost
        cand += TRUSTED_HOST
        cand += Prefs.ownerAccounts().map { it.host }
        cand += Prefs.guestKeys.map { it.host }
        for (h in cand) {
            // Each probe's exception is swallowed and the next host is tried. The errors "",
            // "paused" and "expired" all count as the host knowing the key.
            val r = runCatching { keyBundle(userKey, h) }.getOrNull()
            if (r != null && r.optString("error") in setOf("", "paused", "expired")) return h
        }
        return null
    }

    /**
     * Object ids are serialised as given, with no serverIdOf translation, unlike keyCreate.
     */
    fun keyDelegateCreate(userKey: String, deviceFp: String,
                          objects: Map<Int, ObjAccess>, grp: String? = null,
                          welcomeCipher: String? = null,
                          host: String = Prefs.serverHost) =
        postSigned("key_delegate.php?a=create", JSONObject()
            .put("device_fp", deviceFp)
            .put("objects", JSONArray(objects.map { (id, a) -> a.toJson(id) })).apply {
                if (grp != null) put("grp", grp)
                if (!welcomeCipher.isNullOrBlank()) put("welcome_cipher", welcomeCipher)
            }, userKey, host)

    fun keyInviteInfo(code: String, host: String = Prefs.serverHost) =
        post("key_delegate.php?a=info", JSONObject().put("code", code), host)

    /**
     * Sent unsigned through post, with one part per pair carrying the key hash and public key
     * derived from that part's userKey.
     */
    fun keyInviteRedeem(grp: String, guestPub: String,
                        parts: List<Pair<String, String>>, deviceFp: String?,
                        host: String = Prefs.serverHost,
                        wk: String? = null) =
        post("key_delegate.php?a=redeem", JSONObject()
            .put("grp", grp).put("guest_pub", guestPub).put("suite", "v1")
            .put("parts", JSONArray(parts.map { (code, userKey) ->
                val signPub = GuestSign.publicKeyB64(userKey)
                // The mac binds grp, this part's signing key and guestPub, and is added only when
                // wk is non-blank.
                JSONObject().put("code", code)
                    .put("key_hash", GuestSign.keyHash(userKey))
                    .put("sign_pub", signPub)
                    .apply { if (!wk.isNullOrBlank()) put("mac", GuestSign.passMac(wk, grp, signPub, guestPub)) }
            }))
            .apply { if (deviceFp != null) put("device_fp", deviceFp) }, host)

    /**
     * Signed with userKey and sent with the given fingerprint, child id and the supplied signature
     * and keys.
     */
    fun keyDelegateVouch(userKey: String, deviceFp: String, childId: Int, sig: String,
                         signPub: String, guestPub: String, host: String = Prefs.serverHost) =
        postSigned("key_delegate.php?a=vouch", JSONObject()
            .put("device_fp", deviceFp).put("child_id", childId).put("sig", sig)
            .put("sign_pub", signPub).put("guest_pub", guestPub), userKey, host)

    fun keyDelegateList(userKey: String, deviceFp: String, host: String = Prefs.serverHost) =
        postSigned("key_delegate.php?a=list", JSONObject()
            .put("device_fp", deviceFp), userKey, host)

    /**
     * The objects map is serialised with its own ids, as in keyDelegateCreate.
     */
    fun keyDelegateEdit(userKey: String, deviceFp: String, childId: Int,
                        objects: Map<Int, ObjAccess>, host: String = Prefs.serverHost) =
        postSigned("key_delegate.php?a=edit", JSONObject()
            .put("device_fp", deviceFp).put("child_id", childId)
            .put("objects", JSONArray(objects.map { (id, a) -> a.toJson(id) })), userKey, host)

    /**
     * Signed with userKey and sent with the fingerprint and the grp value.
     */
    fun keyDelegateRevoke(userKey: String, deviceFp: String, grp: String,
                          host: String = Prefs.serverHost) =
        postSigned("key_delegate.php?a=revoke", JSONObject()
            .put("device_fp", deviceFp).put("grp", grp), userKey, host)

    /**
     * Carries the cipher text for grp, signed with userKey like the other delegate actions.
     */
    fun keyDelegateMessage(userKey: String, deviceFp: String, grp: String,
                           cipher: String, host: String = Prefs.serverHost) =
        postSigned("key_delegate.php?a=message", JSONObject()
            .put("device_fp", deviceFp).put("grp", grp).put("cipher", cipher), userKey, host)
}
