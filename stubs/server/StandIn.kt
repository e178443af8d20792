// Stands in for the Calvovik backend: https://<host>/api/*.php and wss://<host>/ws, served on this machine by
// OkHttp's MockWebServer over TLS (certificate in stubs/server/standin.p12, trusted by the test run through
// stubs/server/trust.p12; stubs/server/hosts points the backend names at 127.0.0.1). Every reply is computed
// from the state kept here: hosts and credentials, objects, devices, keys, delegations, messages and acks.
// Its push side: what the backend hands to FCM (topic "k_<key hash>" and data) is kept in [pushes].
package stubs.server

import java.net.InetAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONArray
import org.json.JSONObject

class StandIn : Dispatcher() {
    class Host(val id: String, val secret: String, var fp: String = "", var account: String = "",
               var lastSeen: Long = 0, var movedAt: Long = 0)
    class Obj(val id: Int, val owner: String, val f: JSONObject)
    class Device(val id: Int, val key: String, val secret: String, var owner: String? = null)
    class Key(val id: Int, val owner: String, val hash: String, val signPub: String, val f: JSONObject,
              var mode: String = "auto", var revoked: Boolean = false, var boundFp: String? = null,
              val devicePubs: MutableMap<String, String> = mutableMapOf(), val parent: Int = 0,
              val grp: String? = null, var guestPub: String = "", var vouched: Boolean = false)
    class Grp(val code: String, val parent: Int, var objects: JSONArray, val welcome: String?,
              val parts: MutableMap<String, Int> = linkedMapOf())

    val hosts = ConcurrentHashMap<String, Host>()
    val objects = ConcurrentHashMap<Int, Obj>()
    val devices = ConcurrentHashMap<Int, Device>()
    val keys = ConcurrentHashMap<Int, Key>()
    val grps = ConcurrentHashMap<String, Grp>()
    /** Owner → guest messages ({key_id, cipher, h}) and the guests' acks ({key_id, kind, h}). */
    val messages = mutableListOf<JSONObject>()
    val acks = mutableListOf<JSONObject>()
    /** Pushes to FCM: (topic, data) as FcmService receives them (message, share_message, share_part). */
    val pushes = mutableListOf<Pair<String, Map<String, String>>>()
    val calls = mutableListOf<JSONObject>()
    val reports = mutableListOf<JSONObject>()
    /** Seeded by whoever runs the stand-in: accounts (email → password), orgs (invite code → org). */
    val accounts = ConcurrentHashMap<String, String>()
    val orgs = ConcurrentHashMap<String, JSONObject>()
    var accessCode = ""
    var numberLimit = 20
    private val tokens = ConcurrentHashMap<String, String>()
    private val nonces = ConcurrentHashMap.newKeySet<String>()
    private val sockets = ConcurrentHashMap<WebSocket, Key>()
    private val owners = ConcurrentHashMap<WebSocket, Host>()
    private val pending = ConcurrentHashMap<String, WebSocket>()
    private val open = ConcurrentHashMap.newKeySet<WebSocket>()
    private var seq = 0
    private val rnd = SecureRandom()
    private val server = MockWebServer()
    val port get() = server.port

    fun start(port: Int = 0): StandIn {
        val ks = KeyStore.getInstance("PKCS12")
        java.io.File("stubs/server/standin.p12").inputStream().use { ks.load(it, "standin".toCharArray()) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(ks, "standin".toCharArray())
        val ctx = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        server.useHttps(ctx.socketFactory, false)
        server.dispatcher = this
        // HTTP/1.1 only, so every request carries the Host header the app addressed.
        server.protocols = listOf(Protocol.HTTP_1_1)
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return this
    }

    fun close() = server.shutdown()

    /** Drops every open websocket, as a server restart or a network cut would. */
    fun dropSockets() { open.forEach { it.close(1001, "dropped") }; open.clear(); sockets.clear() }

    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
    private fun sha256(s: String) = hex(MessageDigest.getInstance("SHA-256").digest(s.toByteArray()))
    private fun token(n: Int) = hex(ByteArray(n).also { rnd.nextBytes(it) })
    private fun err(code: String) = JSONObject().put("error", code)
    private fun ints(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { a!!.getInt(it) }

    private fun verify(pubB64Url: String, material: String, sigB64: String): Boolean = runCatching {
        val v = Ed25519Signer()
        v.init(false, Ed25519PublicKeyParameters(Base64.getUrlDecoder().decode(pubB64Url.trimEnd('=')), 0))
        val m = material.toByteArray(); v.update(m, 0, m.size)
        v.verifySignature(Base64.getDecoder().decode(sigB64))
    }.getOrDefault(false)

    private fun pubsOf(k: Key) = listOf(k.signPub) + k.devicePubs.values

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.path.orEmpty()
        if (path == "/ws") return MockResponse().withWebSocketUpgrade(Ws())
        val raw = request.body.readUtf8()
        val r = synchronized(this) {
            runCatching { api(path.removePrefix("/api/"), raw, request) }.getOrElse { err("bad_request") }
        }
        val code = when (r.optString("error")) { "auth" -> 401; "not_found" -> 404; "conflict" -> 409; else -> 200 }
        return MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(r.toString())
    }

    private fun api(path: String, raw: String, req: RecordedRequest): JSONObject {
        val b = if (raw.isBlank()) JSONObject() else JSONObject(raw)
        val name = path.substringBefore('?')
        val a = path.substringAfter("?a=", "")
        if (name == "meta.php") return JSONObject().put("protocol", JSONObject().put("suites", JSONArray().put("v1")))
        // Signed calls: the key's own or a bound device's Ed25519 key over the request line.
        val signed = name in setOf("message_ack.php", "key_bind.php", "key_bundle.php", "guest_call.php", "key_validate.php") ||
            (name == "key_delegate.php" && a !in setOf("info", "redeem"))
        val k: Key? = if (!signed) null else {
            val kh = req.getHeader("X-Calvovik-Key").orEmpty()
            val ts = req.getHeader("X-Calvovik-Ts")?.toLongOrNull() ?: 0
            val nonce = req.getHeader("X-Calvovik-Nonce").orEmpty()
            val key = keys.values.firstOrNull { it.hash == kh } ?: return err("not_found")
            val str = "v1.$kh.$ts.$nonce.${name.removeSuffix(".php")}.${sha256(raw)}"
            if (Math.abs(System.currentTimeMillis() / 1000 - ts) > 300 || !nonces.add(nonce) ||
                pubsOf(key).none { verify(it, str, req.getHeader("X-Calvovik-Sig").orEmpty()) }) return err("auth")
            if (key.revoked && name != "key_validate.php") return err("not_found")
            key
        }
        // Host calls: device_id + device_secret of a registered host.
        val h = hosts[b.optString("device_id")]?.takeIf { it.secret == b.optString("device_secret") }
        h?.lastSeen = System.currentTimeMillis()
        val hostName = req.getHeader("Host").orEmpty()
        fun owned(id: Int) = objects[id]?.takeIf { it.owner == h?.id }
        fun ownedKey(id: Int) = keys[id]?.takeIf { it.owner == h?.id && !it.revoked }
        when (name) {
            "register_host.php" -> {
                if (accessCode.isNotEmpty() && b.optString("access_code") != accessCode) return err("access_denied")
                val host = Host("h${++seq}", token(24), account = tokens[b.optString("account_token")].orEmpty())
                hosts[host.id] = host
                return JSONObject().put("device_id", host.id).put("device_secret", host.secret)
            }
            "pwa_login.php" -> {
                if (accounts[b.optString("email")] != b.optString("password")) return err("auth")
                return JSONObject().put("token", token(16).also { tokens[it] = b.optString("email") })
            }
            "promo.php", "version_check.php" -> return JSONObject()
            "crash_report.php" -> { reports += b; return JSONObject().put("ok", 1) }
            "company.php" -> if (a == "invite") return orgs[b.optString("code")] ?: err("not_found")
            "key_delegate.php" -> return delegate(a, b, k, hostName)
        }
        if (k != null) return guestCall(name, b, k, h)
        if (h == null) return err("auth")
        when (name) {
            "host_account.php" -> { h.account = tokens[b.optString("account_token")] ?: return err("auth") }
            "host_claim.php" -> {
                if (h.fp != b.optString("device_fp") && System.currentTimeMillis() - h.movedAt < 86_400_000L)
                    return err("move_too_soon").put("retry_after", (h.movedAt + 86_400_000L - System.currentTimeMillis()) / 1000)
                if (b.optInt("dry_run") != 1 && h.fp != b.optString("device_fp")) { h.fp = b.optString("device_fp"); h.movedAt = System.currentTimeMillis() }
            }
            "host_sync.php" -> {
                if (h.fp.isEmpty()) h.fp = b.optString("device_fp")
                return JSONObject()
                    .put("numbers", JSONArray(objects.values.filter { it.owner == h.id }.map { JSONObject(it.f.toString()).put("id", it.id) }))
                    .put("keys", JSONArray(keys.values.filter { it.owner == h.id && !it.revoked && it.parent == 0 }.map { keyJson(it) }))
            }
            "number_add.php" -> {
                if (objects.values.count { it.owner == h.id } >= numberLimit) return err("limit_reached").put("limit", numberLimit)
                val o = Obj(++seq, h.id, JSONObject(b.toString()).apply { remove("device_id"); remove("device_secret"); remove("device_fp") })
                objects[o.id] = o
                return JSONObject().put("id", o.id)
            }
            "number_update.php" -> {
                val o = owned(b.optInt("id")) ?: return err("not_found")
                for (f in b.keys()) if (f !in setOf("id", "device_id", "device_secret", "device_fp")) o.f.put(f, b.get(f))
                sockets.filter { (_, key) -> o.id in ints(key.f.optJSONArray("number_ids")) }.forEach { (ws, key) -> send(ws, numbers(key)) }
            }
            "number_delete.php" -> { owned(b.optInt("id")) ?: return err("not_found"); objects.remove(b.optInt("id")) }
            "device_register.php" -> {
                val d = Device(++seq, token(8).uppercase(), token(16)); devices[d.id] = d
                return JSONObject().put("device_id", d.id).put("device_key", d.key).put("device_secret", d.secret)
            }
            "device_claim.php" -> {
                val d = devices.values.firstOrNull { it.key == b.optString("claim_code") } ?: return err("not_found")
                if (d.owner != null && d.owner != h.id) return err("conflict")
                d.owner = h.id
                return JSONObject().put("device_id", d.id)
            }
            "message_send.php" -> {
                val key = ownedKey(b.optInt("user_key_id")) ?: return err("not_found")
                deliver(key, b.getString("cipher"))
            }
            "key_create.php" -> {
                if ((ints(b.optJSONArray("number_ids")) + ints(b.optJSONArray("ble_ids"))).any { owned(it) == null }) return err("not_found")
                if (b.has("key_hash") && keys.values.any { it.hash == b.getString("key_hash") }) return err("conflict")
                val key = Key(++seq, h.id, b.optString("key_hash"), b.optString("sign_pub"), strip(b)); keys[key.id] = key
                return JSONObject().put("id", key.id)
            }
            "key_edit.php" -> {
                val key = ownedKey(b.optInt("id")) ?: return err("not_found")
                for (f in strip(b).keys()) key.f.put(f, b.get(f))
                val left = ints(key.f.optJSONArray("number_ids")) + ints(key.f.optJSONArray("ble_ids"))
                val gone = keys.values.filter { it.parent == key.id && !it.revoked &&
                    !left.containsAll(ints(it.f.optJSONArray("number_ids"))) }
                gone.forEach { it.revoked = true }
                sockets.filter { it.value == key }.forEach { (ws, _) -> send(ws, numbers(key)) }
                return JSONObject().put("revoked", JSONArray(gone.map { it.id }))
            }
            "key_set_mode.php" -> {
                val key = ownedKey(b.optInt("id")) ?: return err("not_found")
                key.mode = b.optString("mode", "auto")
                sockets.filter { it.value == key }.forEach { (ws, _) -> send(ws, JSONObject().put("type", "mode_update").put("mode", key.mode)) }
            }
            "key_revoke.php" -> {
                val key = ownedKey(b.optInt("id")) ?: return err("not_found")
                keys.values.filter { it == key || it.parent == key.id }.forEach { it.revoked = true }
                sockets.filter { it.value.revoked }.forEach { (ws, _) -> ws.close(4003, "revoked") }
            }
            "key_check.php", "key_resolve.php" -> {
                val key = keys.values.firstOrNull { it.hash == b.optString("key_hash") && it.owner == h.id } ?: return err("not_found")
                return keyJson(key).put("valid", if (key.revoked) 0 else 1)
            }
            "company.php" -> {
                val org = orgs[b.optString("code")] ?: return err("not_found")
                if (org.optString("owner", h.id) != h.id) return err("conflict")
                org.put("owner", h.id)
            }
            else -> return err("not_found")
        }
        return JSONObject().put("ok", 1)
    }

    private fun strip(b: JSONObject) = JSONObject(b.toString()).apply {
        listOf("id", "device_id", "device_secret", "device_fp", "key_hash", "sign_pub", "suite").forEach { remove(it) }
    }

    private fun keyJson(k: Key) = JSONObject(k.f.toString()).put("id", k.id).put("key_hash", k.hash).put("mode", k.mode)

    private fun push(k: Key, data: Map<String, String>) { pushes += "k_${k.hash}" to data + ("hash" to k.hash) }

    private fun deliver(key: Key, cipher: String, type: String = "message") {
        messages += JSONObject().put("key_id", key.id).put("cipher", cipher).put("h", sha256(cipher).take(24))
        push(key, mapOf("type" to type, "cipher" to cipher))
        sockets.filter { it.value == key }.forEach { (ws, _) -> send(ws, JSONObject().put("type", "message").put("cipher", cipher)) }
    }

    private fun guestCall(name: String, b: JSONObject, k: Key, h: Host?): JSONObject {
        when (name) {
            "key_validate.php" -> {
                val owner = hosts[k.owner]
                return JSONObject().put("is_own", if (h != null && h.id == k.owner) 1 else 0)
                    .put("valid", if (k.revoked) 0 else 1).put("host_active", if (owner != null) 1 else 0).put("expired", 0)
                    .apply { if (k.revoked) put("error", "revoked") }
            }
            "key_bundle.php" -> {
                if (k.mode == "off") return err("paused")
                return JSONObject().put("bundle_cipher", k.f.opt("bundle_cipher") ?: JSONObject.NULL)
                    .put("key_cipher", k.f.opt("key_cipher") ?: JSONObject.NULL).put("delegate_depth", k.f.optInt("delegate_depth"))
            }
            "key_bind.php" -> {
                val fp = b.optString("device_fp")
                if (b.optInt("move") == 1) {
                    k.devicePubs.clear(); k.devicePubs[fp] = b.optString("device_pub"); k.boundFp = fp
                    return JSONObject().put("ok", 1).put("bound", fp)
                }
                if (k.boundFp != null && k.boundFp != fp) return err("already_bound").put("bound", k.boundFp)
                k.boundFp = fp; k.devicePubs[fp] = b.optString("device_pub")
                return JSONObject().put("device_key", true).put("bound", fp)
            }
            "message_ack.php" -> acks += JSONObject().put("key_id", k.id).put("kind", b.optString("kind")).put("h", b.optString("h"))
            "guest_call.php" -> return call(k, b, null)
        }
        return JSONObject().put("ok", 1)
    }

    private fun delegate(a: String, b: JSONObject, k: Key?, hostName: String): JSONObject {
        if (a == "info" || a == "redeem") {
            val g = grps[if (a == "info") b.optString("code") else b.optString("grp")] ?: return err("not_found")
            val parent = keys[g.parent]
            if (parent == null || parent.revoked) return err("parent_revoked")
            if (a == "info") return JSONObject().put("welcome_cipher", g.welcome ?: "").put("parts", JSONArray(g.parts.map { (code, child) ->
                JSONObject().put("code", code).put("state", if (child == 0) "new" else "redeemed") }))
            val parts = JSONArray()
            val ps = b.optJSONArray("parts") ?: JSONArray()
            for (i in 0 until ps.length()) {
                val p = ps.getJSONObject(i); val code = p.optString("code")
                val cur = g.parts[code]
                if (cur == null || cur != 0 && keys[cur]?.guestPub != b.optString("guest_pub")) {
                    parts.put(JSONObject().put("code", code).put("error", if (cur == null) "not_found" else "already_bound")); continue
                }
                val child = Key(++seq, parent.owner, p.optString("key_hash"), p.optString("sign_pub"),
                    JSONObject().put("objects", g.objects).put("number_ids", JSONArray(ints(parent.f.optJSONArray("number_ids"))
                        .filter { id -> (0 until g.objects.length()).any { g.objects.getJSONObject(it).optInt("id") == id } })),
                    parent = parent.id, grp = g.code, guestPub = b.optString("guest_pub"))
                keys[child.id] = child; g.parts[code] = child.id
                parts.put(JSONObject().put("code", code).put("id", child.id))
            }
            return JSONObject().put("parts", parts)
        }
        k ?: return err("auth")
        fun children(g: Grp?) = keys.values.filter { it.parent == k.id && !it.revoked && (g == null || it.grp == g.code) }
        when (a) {
            "create" -> {
                val g = b.optString("grp").takeIf { it.isNotBlank() }?.let { grps[it]?.takeIf { g -> g.parent == k.id } ?: return err("not_found") }
                    ?: Grp(token(12), k.id, b.optJSONArray("objects") ?: JSONArray(), b.optString("welcome_cipher").ifBlank { null }).also { grps[it.code] = it }
                g.objects = b.optJSONArray("objects") ?: g.objects
                g.parts[token(8)] = 0
                keys.values.filter { it.grp == g.code && !it.revoked }.forEach { push(it, mapOf("type" to "share_part")) }
                return JSONObject().put("grp", g.code).put("url", "https://$hostName/i/${g.code}")
            }
            "vouch" -> {
                val c = children(null).firstOrNull { it.id == b.optInt("child_id") } ?: return err("not_found")
                if (!verify(k.signPub, "calvovik-vouch-v1|$hostName|${c.id}|${b.optString("sign_pub")}|${b.optString("guest_pub")}",
                        b.optString("sig"))) return err("auth")
                c.vouched = true
            }
            "list" -> return JSONObject()
                .put("children", JSONArray(children(null).map { c -> keyJson(c).put("grp", c.grp).put("vouched", c.vouched)
                    .put("sign_pub", c.signPub).put("guest_pub", c.guestPub).put("ready", c.vouched)
                    .put("ble_ids", c.f.optJSONArray("ble_ids") ?: JSONArray()).put("confirmed_ids", JSONArray()) }))
                .put("objects", JSONArray((k.f.optJSONArray("objects") ?: JSONArray()).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
                    .map { o -> JSONObject(o.toString()).put("pool_left", o.optInt("pool", 3) - grps.values.count { g -> g.parent == k.id &&
                        (0 until g.objects.length()).any { g.objects.getJSONObject(it).optInt("id") == o.optInt("id") } }) }))
                .put("invites", JSONArray(grps.values.filter { it.parent == k.id }.map { g -> JSONObject().put("grp", g.code)
                    .put("status", if (g.parts.values.all { it != 0 }) "redeemed" else "new").put("objects", g.objects) }))
                .put("journal", JSONArray(calls.filter { c -> children(null).any { it.id == c.optInt("key_id") } }))
            "edit" -> {
                val c = children(null).firstOrNull { it.id == b.optInt("child_id") } ?: return err("not_found")
                c.f.put("objects", b.optJSONArray("objects") ?: JSONArray())
            }
            "revoke" -> {
                val g = grps.remove(b.optString("grp"))?.takeIf { it.parent == k.id } ?: return err("not_found")
                children(g).forEach { it.revoked = true }
            }
            "message" -> children(grps[b.optString("grp")] ?: return err("not_found")).forEach { deliver(it, b.getString("cipher"), "share_message") }
            else -> return err("not_found")
        }
        return JSONObject().put("ok", 1)
    }

    /** A guest's press (websocket "call" or guest_call.php): checked against the key, then passed on to the host. */
    private fun call(k: Key, b: JSONObject, ws: WebSocket?): JSONObject {
        val nid = b.optInt("number_id")
        val o = objects[nid]
        if (k.revoked || o == null || nid !in ints(k.f.optJSONArray("number_ids"))) return JSONObject().put("type", "error").put("reason", "forbidden").put("number_id", nid)
        if (k.mode == "off") return JSONObject().put("type", "error").put("reason", "disabled").put("number_id", nid)
        calls += JSONObject().put("key_id", k.id).put("number_id", nid).put("ts", System.currentTimeMillis() / 1000).put("action", b.optString("action"))
        if (o.f.optString("type") == "device" && ws != null)
            return JSONObject().put("type", "sock_challenge").put("number_id", nid).put("command_id", token(8))
                .put("nonce", Base64.getEncoder().encodeToString(ByteArray(16).also { rnd.nextBytes(it) }))
        // The owner's socket places the call and answers with call_status, passed back to the guest.
        val owner = owners.entries.firstOrNull { it.value.id == k.owner }?.key
        if (owner != null) {
            val callId = token(8)
            if (ws != null) pending[callId] = ws
            send(owner, JSONObject().put("type", "call").put("call_id", callId).put("number_id", nid).put("key_id", k.id)
                .put("press", b.optJSONObject("press") ?: JSONObject.NULL))
        }
        return JSONObject().put("type", "call_status").put("number_id", nid).put("status", if (owner != null) "sent_to_host" else "host_offline")
    }

    private fun online(k: Key) = owners.values.any { it.id == k.owner }

    private fun hello(k: Key) = JSONObject().put("type", "guest_ok").put("mode", k.mode)
        .put("numbers", JSONArray(ints(k.f.optJSONArray("number_ids")).mapNotNull { objects[it] }.map { JSONObject(it.f.toString()).put("id", it.id) }))

    /** What the backend pushes to a key's sockets when the owner changes its objects. */
    private fun numbers(k: Key) = hello(k).put("type", "numbers_update")

    private fun send(ws: WebSocket, o: JSONObject) { ws.send(o.toString()) }

    private inner class Ws : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) { open += webSocket }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone(webSocket)
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)
        private fun gone(ws: WebSocket) { open -= ws; sockets.remove(ws); owners.remove(ws) }

        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(this@StandIn) {
            val m = runCatching { JSONObject(text) }.getOrNull() ?: return
            val type = m.optString("type")
            if (type == "guest_hello") {
                val kh = m.optString("key_id")
                val k = keys.values.firstOrNull { it.hash == kh && !it.revoked }
                val str = "v1.$kh.${m.optString("ts")}.${m.optString("nonce")}.guest_hello.${sha256(m.optString("device_fp"))}"
                if (k == null || pubsOf(k).none { verify(it, str, m.optString("sig")) }) {
                    send(webSocket, JSONObject().put("type", "error").put("reason", "auth")); return
                }
                sockets[webSocket] = k
                send(webSocket, hello(k))
                send(webSocket, status(k))
                return
            }
            if (type == "host_hello") {
                val h = hosts[m.optString("device_id")]?.takeIf { it.secret == m.optString("device_secret") }
                    ?: return send(webSocket, JSONObject().put("type", "error").put("reason", "auth"))
                owners[webSocket] = h
                send(webSocket, JSONObject().put("type", "devices_online")
                    .put("device_ids", JSONArray(devices.values.filter { it.owner == h.id }.map { it.id })))
                return
            }
            if (owners.containsKey(webSocket)) {
                // The guest's socket waits for the final status; "awaiting_confirm" comes before it.
                if (type == "call_status") m.optString("call_id").let { if (m.optString("status") == "awaiting_confirm") pending[it] else pending.remove(it) }
                    ?.let { send(it, m) }
                return
            }
            val k = sockets[webSocket] ?: return send(webSocket, JSONObject().put("type", "error").put("reason", "auth"))
            when (type) {
                "host_status_req" -> send(webSocket, status(k))
                "call" -> send(webSocket, call(k, m, webSocket))
                "sock_fire" -> {
                    calls += JSONObject().put("key_id", k.id).put("number_id", m.optInt("number_id")).put("proof", m.optString("proof"))
                    send(webSocket, JSONObject().put("type", "call_status").put("number_id", m.optInt("number_id"))
                        .put("status", if (online(k)) "sent_to_host" else "host_offline"))
                }
                "ble_fire_event" -> {
                    val items = m.optJSONArray("items") ?: JSONArray()
                    val ts = JSONArray((0 until items.length()).map { items.getJSONObject(it).optLong("ts") })
                    (0 until items.length()).forEach { calls += items.getJSONObject(it).put("key_id", k.id) }
                    send(webSocket, JSONObject().put("type", "ble_fire_event_ack").put("acked_ts", ts))
                }
                "ble_token_renew" -> {
                    val id = m.optInt("ble_id")
                    val err = if (id in ints(k.f.optJSONArray("ble_ids"))) "pending" else "denied"
                    send(webSocket, JSONObject().put("type", "ble_token_response").put("ble_id", id).put("error", err))
                }
                "ble_revokes_req" -> send(webSocket, JSONObject().put("type", "ble_revokes").put("items", JSONArray()))
                "avatar_request" -> {
                    val o = objects[m.optInt("number_id")]?.takeIf { it.id in ints(k.f.optJSONArray("number_ids")) }
                    send(webSocket, JSONObject().put("type", "avatar_data").put("number_id", m.optInt("number_id"))
                        .put("avatar_cipher", o?.f?.opt("avatar_cipher") ?: JSONObject.NULL))
                }
                else -> send(webSocket, JSONObject().put("type", "error").put("reason", "unknown_type"))
            }
        }
    }

    private fun status(k: Key) = JSONObject().put("type", "host_status").put("online", online(k))
        .put("last_seen", (hosts[k.owner]?.lastSeen ?: 0L) / 1000)
}
