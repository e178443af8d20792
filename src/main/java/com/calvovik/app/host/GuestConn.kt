/*
 * Keeps one guest's WebSocket link to a host and turns the host's messages into app state. start
 * opens the socket and sends a signed guest_hello on every "open" status. After that, each
 * incoming JSON message goes to handle, which branches on its "type". Outgoing presses (sendCall),
 * BLE token renewals and queued BLE fire events use the same socket. The numbers list, host-online
 * flag and pause mode live in fields; computeState folds them into an ActionState, and publish
 * copies them to AppState on the main looper. Worker threads do network and vault work and post
 * results back through a main-looper Handler. Once stop or a terminal error sets terminated,
 * handle and publish do nothing more.
 */
package com.calvovik.app.host

import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.calvovik.app.R
import com.calvovik.app.ble.BleCrypto
import com.calvovik.app.data.ActionState
import com.calvovik.app.data.AppState
import com.calvovik.app.data.GuestBleObject
import com.calvovik.app.data.GuestNumberInfo
import com.calvovik.app.data.GuestState
import com.calvovik.app.data.IncomingMessage
import com.calvovik.app.data.Journal
import com.calvovik.app.data.ObjectPosition
import com.calvovik.app.data.ObjectState
import com.calvovik.app.data.PassJournal
import com.calvovik.app.fcm.FcmTopics
import com.calvovik.app.fcm.showLocalMessageNotification
import com.calvovik.app.net.Api
import com.calvovik.app.net.WsClient
import com.calvovik.app.store.Crypto
import com.calvovik.app.store.GuestSign
import com.calvovik.app.store.PassVouch
import com.calvovik.app.store.Prefs
import com.calvovik.app.store.ShareIn
import com.calvovik.app.store.Vault
import com.calvovik.app.util.SoundPlayer
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import org.json.JSONArray
import org.json.JSONObject

class GuestConn(val localId: Int, private val userKey: String, private val host: String) {

    /**
     * Assigned in start and set to null by stop and on terminal error reasons. Every send goes
     * through ws?., so once ws is null, sends are silently dropped.
     */
    private var ws: WsClient? = null
    /**
     * Set by stop and by terminal error reasons. It is checked in the status callback, in handle,
     * in ensureWsAlive and twice in publish. The second check in publish stops a post queued
     * before termination from upserting the guest afterwards.
     */
    @Volatile private var terminated = false
    /**
     * Start of the current connect attempt. ensureWsAlive reads it only while the client reports
     * no activity. It is reset after each forced reconnect so the 30 s limit restarts.
     */
    @Volatile private var connectStartedAtMs = 0L
    /**
     * True when the host sends mode "off". The value is mirrored to Prefs through
     * setGuestKeyPaused, and it makes computeState return OFFLINE.
     */
    private var disabled = false
    /**
     * Limits the background keyBind attempt in guest_ok to one per GuestConn instance, even across
     * reconnects.
     */
    private var bindRetried = false
    private var numbers: List<GuestNumberInfo> = emptyList()
    private var hostLabel = ""
    private var hostOnline = false
    private var hostLastSeen: String? = null
    /**
     * Starts as CONNECTING. Socket error or closed statuses reset it to CONNECTING unless it is
     * AUTH_FAIL. host_status, mode_update and guest_ok replace it with computeState.
     */
    private var state: ActionState = ActionState.CONNECTING

    /**
     * Object key of the most recent sendCall. call_status and error replies without a positive
     * number_id use it to decide which object gets the inline status.
     */
    @Volatile private var lastCallActionKey: String? = null

    /**
     * Set by parseNumbers when a data_cipher and object keys exist but nothing decrypts. guest_ok
     * reads it, clears it, and uses it as one trigger for re-ingesting the guest bundle.
     */
    @Volatile private var undecryptedSeen = false

    /**
     * Per number id, a FIFO of (action, epoch ms) pairs queued by sendCall for device numbers.
     * Each sock_challenge consumes one entry through takeSockAction, so a challenge with no recent
     * press is not signed.
     */
    private val sockAction = ConcurrentHashMap<Int, ConcurrentLinkedQueue<Pair<String, Long>>>()
    /**
     * Written by sendCall; true when the latest device press was queued as "close".
     */
    @Volatile private var lastSockClose = false

    /**
     * Publishes first, so the guest shows as CONNECTING before the socket exists. WsClient
     * receives the URL, the message handler, a status callback and a log sink, in that order.
     */
    fun start() {
        publish()
        // Taken before connect, so the connect watchdog in ensureWsAlive measures from this
        // moment.
        connectStartedAtMs = System.currentTimeMillis()
        val client = WsClient(
            "wss://$host/ws",
            { msg -> handle(msg) },
            { st: String ->
                if (!terminated) {
                    // An error or closed status drops the guest back to CONNECTING and
                    // republishes. An AUTH_FAIL state is kept rather than overwritten.
                    if ((st.startsWith("error") || st.startsWith("closed")) && state != ActionState.AUTH_FAIL) {
                        state = ActionState.CONNECTING
                        publish()
                    }
                    // Runs on every "open", reconnects included, so each new socket gets a fresh
                    // hello. GuestSign.helloFields supplies the signed fields, and the host
                    // answers with guest_ok or an error message that handle processes.
                    if (st == "open") {
                        val fp = Prefs.fpForKey(userKey)
                        val f = GuestSign.helloFields(userKey, fp)
                        ws?.send(
                            JSONObject()
                                .put("type", "guest_hello")
                                .put("key_id", f["key_id"]).put("ts", f["ts"]).put("nonce", f["nonce"]).put("sig", f["sig"])
                                .put("device_fp", fp)
                                .put("client", "app")
                        )
                    }
                }
            },
            { s: String -> HostService.instance?.log("guest[$localId] $s") },
        )
        // ws is assigned only after connect returns.
        client.connect()
        ws = client
    }

    /**
     * Watchdog with three cases: stuck connect, silence after activity, and a throttled host
     * status poll while the host looks offline. Each call does at most one of them.
     */
    fun ensureWsAlive() {
        if (terminated) return
        val s = ws ?: return
        val last = s.lastActivityMs
        val now = System.currentTimeMillis()
        // A lastActivityMs of 0 is treated as still connecting. Example: connectStartedAtMs = 1
        // 000 and now = 32 000 gives 31 000 > 30 000, so the client is forced to reconnect and the
        // timer restarts at now.
        if (last == 0L) {
            val connectIdle = now - connectStartedAtMs
            // The connectStartedAtMs > 0 guard skips this check before start has stamped a time.
            if (connectStartedAtMs > 0 && connectIdle > 30_000L) {
                HostService.instance?.log(
                    "guest ws watchdog: connect stuck ${connectIdle}ms → forceReconnect"
                )
                s.forceReconnect("stuck-connect")
                connectStartedAtMs = now
            }
            return
        }
        val idle = now - last
        // Once activity has been seen, more than 45 s of silence forces a reconnect. Example: last
        // = 100 000 and now = 146 000 gives 46 000, which triggers it.
        if (idle > 45_000L) {
            HostService.instance?.log("guest ws watchdog: silence ${idle}ms → forceReconnect")
            s.forceReconnect("silence")
            connectStartedAtMs = now
            return
        }
        // Asks for host status only while the guest is OFFLINE because the host is offline, not
        // because of pause, and at most once per 55 s. lastStatusReqMs starts at 0, so the first
        // qualifying call sends at once.
        if (this.state == ActionState.OFFLINE && !hostOnline && !disabled &&
            now - lastStatusReqMs >= 55_000L) {
            lastStatusReqMs = now
            s.send(JSONObject().put("type", "host_status_req"))
        }
    }

    /**
     * Throttle stamp for host_status_req; only ensureWsAlive reads or writes it.
     */
    @Volatile private var lastStatusReqMs = 0L

    /**
     * terminated is set before the socket closes, so callbacks and messages arriving during the
     * close are ignored. The guest is then removed from AppState, and actionOrderVersion is bumped
     * so observers of that counter refresh.
     */
    fun stop() {
        terminated = true
        runCatching { ws?.close() }
        ws = null
        AppState.removeGuest(localId)
        AppState.actionOrderVersion.value++
    }

    /**
     * The object key matches the g<localId>n<id> form used by AppState, so call_status and error
     * replies without a number_id can fall back to it.
     */
    fun sendCall(numberId: Int) {
        val objectKey = "g${localId}n$numberId"
        lastCallActionKey = objectKey
        val obj = JSONObject()
            .put("type", "call")
            .put("number_id", numberId)
        // Consumes a one-shot "open only" flag for this object. When the flag is set, the press
        // asks for "open" instead of "toggle" and never for "close".
        val checkArmed = AppState.takeOpenOnly(objectKey)
        // Only numbers whose wh_toggle flag was stored by parseNumbers get an action field.
        if (Prefs.getIncomingWhToggle(localId, numberId)) {
            obj.put("action", if (checkArmed) "open" else "toggle")
        }
        val numberType = AppState.guests.find { it.localId == localId }?.numbers?.find { it.id == numberId }?.type
        // For device numbers, the intended action comes from the last known position: "close" if
        // it is openish and the open-only flag was not set, otherwise "open". Example: an openish
        // object without the flag queues ("close", now) and the message carries action "close",
        // overriding any earlier toggle. The queued entry lets the later sock_challenge be signed
        // for this same intent.
        if (numberType == "device") {
            val autoAction = if (!checkArmed && AppState.objectStates[objectKey]?.position?.openish == true) "close" else "open"
            val q = sockAction.getOrPut(numberId) { ConcurrentLinkedQueue<Pair<String, Long>>() }
            q.add(autoAction to System.currentTimeMillis())
            lastSockClose = autoAction == "close"
            if (autoAction == "close") obj.put("action", "close")
        }
        // The press signature covers userKey, host, the number and the final action, which is an
        // empty string when no action field was set. If signing throws, the call is still sent
        // without a press field.
        runCatching {
            val recvAction = obj.optString("action", "")
            obj.put("press", GuestSign.pressJson(userKey, host, numberId, recvAction))
        }
        ws?.send(obj)
    }

    // Returns the most recent pending press action for the number that is younger than 30 s.
    private fun takeSockAction(numId: Int): String? {
        // Polls from the head of the FIFO and discards entries 30 s old or older, then returns the
        // first fresh one, which is the oldest fresh press. Example: [(open, t−40 s), (close, t−5
        // s)] drops open and returns close.
        val q = sockAction[numId] ?: return null
        var e = q.poll() ?: return null
        while (System.currentTimeMillis() - e.second >= 30_000L) e = q.poll() ?: return null
        return e.first
    }

    /**
     * Makes the read-then-write of lastRenewSentAt atomic across threads.
     */
    private val renewMutex = Any()
    private val lastRenewSentAt = mutableMapOf<Int, Long>()
    /**
     * Throttled per BLE id. The stamp is stored before sending, even when ws is null, so the next
     * attempt for that id waits the full interval. Example: sent at 10 000 ms, a request at 50 000
     * ms gives 40 000 < 60 000 and is skipped.
     */
    fun requestBleTokenRenew(bleId: Int) {
        val now = System.currentTimeMillis()
        synchronized(renewMutex) {
            val last = lastRenewSentAt[bleId] ?: 0L
            if (now - last < RENEW_THROTTLE_MS) return
            lastRenewSentAt[bleId] = now
        }
        ws?.send(JSONObject().put("type", "ble_token_renew").put("ble_id", bleId))
    }

    /**
     * Each queued event is encrypted as {ble_id, outcome} under kGuest, and all of them are sent
     * in one batch tagged with their ts. Events stay in Prefs until a ble_fire_event_ack lists
     * their ts, so a lost batch is resent on the next flush.
     */
    fun flushPendingBleFireEvents() {
        runCatching {
            val pending = Prefs.getPendingBleFireEventsForKey(localId)
            if (pending.isEmpty()) return
            // Without a kGuest nothing is sent and the events stay queued.
            val kGuest = Prefs.getIncomingGuestKGuest(localId) ?: return
            val items = JSONArray()
            for (ev in pending) {
                val plain = JSONObject().put("ble_id", ev.bleId).put("outcome", ev.outcome).toString()
                // An event that fails to encrypt is left out of the batch but stays stored.
                val cipher = runCatching { Crypto.encryptString(kGuest, plain) }.getOrNull() ?: continue
                items.put(JSONObject().put("ts", ev.ts).put("cipher", cipher))
            }
            // If every event failed to encrypt, no message is sent.
            if (items.length() == 0) return
            ws?.send(JSONObject().put("type", "ble_fire_event").put("items", items))
        }
    }

    /**
     * Runs only when the incoming depth is above 0 and the service exists. The pull happens on a
     * new thread after the optional delay; an interrupt just ends the wait early, and failures are
     * swallowed.
     */
    private fun passJournal(why: String, delayMs: Long) {
        if (Prefs.getIncomingDepth(localId) <= 0) return
        val svc = HostService.instance ?: return
        Thread {
            if (delayMs > 0) {
                try {
                    Thread.sleep(delayMs)
                } catch (_: InterruptedException) { }
            }
            runCatching { PassJournal.pullKey(svc, localId, why) }
        }.start()
    }

    /**
     * Every branch below returns quietly on missing or bad fields. Message types not listed are
     * ignored.
     */
    fun handle(msg: JSONObject) {
        if (terminated) return
        fun b64(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)
        when (msg.optString("type")) {
            "sock_challenge" -> {
                // The host asks for proof of a press on a socket number. The challenge is dropped
                // silently if no socket credential is stored or the nonce is not valid Base64.
                val nid = msg.optInt("number_id", 0)
                val cmdId = msg.optString("command_id", "")
                val nonceB64 = msg.optString("nonce", "")
                val cred = Prefs.getIncomingSocketCred(localId, nid) ?: return
                val nonce = try { Base64.decode(nonceB64, Base64.NO_WRAP) } catch (_: Exception) { return }
                // Without a fresh queued press from sendCall the challenge is not answered, so
                // each press authorizes at most one challenge.
                val kind = takeSockAction(nid)
                if (kind == null) {
                    HostService.instance?.log("sock_challenge g$localId num=$nid: нажатий не было — не подписываем")
                    return
                }
                val closing = kind == "close"
                // Proof: first 16 bytes of HMAC over the nonce, with "close" appended for a closing press.
                val msgBytes = if (closing) nonce + "close".toByteArray(Charsets.UTF_8) else nonce
                // HMAC-SHA256 keyed by the credential's guestKey gives 32 bytes, and the last 16
                // are dropped. For a close press the input is the nonce followed by the 5 UTF-8
                // bytes of "close".
                val proof = BleCrypto.hmacSha256(cred.guestKey, msgBytes).copyOfRange(0, 16)
                ws?.send(JSONObject().put("type", "sock_fire")
                    .put("command_id", cmdId).put("number_id", nid)
                    .put("token", b64(cred.token)).put("owner_sig", b64(cred.ownerSig))
                    .put("guest_id", cred.guestId).put("nonce", nonceB64).put("proof", b64(proof))
                    .apply { if (closing) put("action", "close") })
            }
            "host_status" -> {
                // Logs only when the online flag actually changes.
                val was = hostOnline
                hostOnline = msg.optBoolean("online", false)
                if (hostOnline != was) {
                    HostService.instance?.log("guest[$localId] host_status online=$hostOnline last_seen=${msg.optString("last_seen", "—")}")
                }
                // When the host is offline and last_seen is blank, the earlier hostLastSeen is
                // kept.
                if (hostOnline) hostLastSeen = null
                else msg.optString("last_seen", "").takeIf { it.isNotBlank() }?.let { hostLastSeen = it }
                state = computeState()
                publish()
            }
            "mode_update" -> {
                // Any mode other than "off", a missing field included, re-enables the guest.
                disabled = msg.optString("mode", "auto") == "off"
                Prefs.setGuestKeyPaused(localId, disabled)
                state = computeState()
                publish()
            }
            "guest_ok" -> {
                // If this device's key binding is not recorded, keyBind is retried once on a
                // worker thread; the result is only logged.
                if (!bindRetried && !Prefs.isDeviceKeyBound(GuestSign.keyHash(userKey))) {
                    bindRetried = true
                    Thread {
                        runCatching {
                            val r = Api.keyBind(userKey, Prefs.fpForKey(userKey, host), host)
                            HostService.instance?.log("guest[$localId] досылка привязки: ${r.optString("error").ifBlank { "ok" }}")
                        }
                    }.start()
                }
                // The revocation list is requested only when BLE objects are stored; the reply is
                // handled in ble_revokes.
                if (Prefs.getIncomingBleObjects(localId).isNotEmpty()) {
                    ws?.send(JSONObject().put("type", "ble_revokes_req"))
                }
                // The journal pull waits 2 s after the handshake.
                passJournal("подключение", 2000L)
                Thread { runCatching { PassVouch.run(userKey, host) } }.start()
                // Label, numbers and mode are all set before publish, so the first READY or
                // OFFLINE publication carries full data.
                hostLabel = Prefs.guestKeys.find { it.localId == localId }?.hostLabel ?: ""
                numbers = parseNumbers(msg.optJSONArray("numbers"))
                disabled = msg.optString("mode", "auto") == "off"
                Prefs.setGuestKeyPaused(localId, disabled)
                state = computeState()
                publish()
                // The bundle is re-ingested if parseNumbers flagged a failed decryption, now or
                // earlier, or if any number has no object key. Ingest needs kGuest or a delegate
                // private key. Afterwards, the same array is parsed again on the main looper so
                // the new keys can decrypt labels.
                val undecrypted = undecryptedSeen || numbers.any { n ->
                    Prefs.getIncomingObjectKey(localId, n.id) == null
                }
                undecryptedSeen = false
                if (undecrypted) {
                    val kGuest = Prefs.getIncomingGuestKGuest(localId)
                    if (kGuest != null || Prefs.getDelegatePriv(localId) != null) Thread { try {
                        Vault.ingestGuestBundle(localId, userKey, kGuest)
                        Handler(Looper.getMainLooper()).post {
                            numbers = parseNumbers(msg.optJSONArray("numbers"))
                            publish()
                            bumpOverridesIfNumbersChanged()
                            requestMissingAvatars()
                        }
                    } catch (_: Throwable) {} }.start()
                }
                // Requests avatars at once using the numbers just parsed.
                requestMissingAvatars()
                try {
                    // Renews tokens whose validUntilSec is between 1 and now + 7200 s, which
                    // includes already expired ones; a value of 0 falls outside the range.
                    // Example: now = 1 000 000 and valid_until = 1 005 000 ≤ 1 007 200, so a renew
                    // is sent.
                    val renewBefore = System.currentTimeMillis() / 1000 + 7200
                    for (o in Prefs.getIncomingBleObjects(localId)) {
                        if (o.validUntilSec in 1L..renewBefore) requestBleTokenRenew(o.bleId)
                    }
                } catch (_: Throwable) {}
                flushPendingBleFireEvents()
            }
            "devices_online" -> {
                // Replaces the whole online set under the "guest:<localId>" namespace. A missing
                // array clears the set.
                AppState.setOnlineDevices("guest:$localId",
                    msg.optJSONArray("device_ids")?.let { a -> (0 until a.length()).map { a.getInt(it) }.toSet() } ?: emptySet())
            }
            "device_online" -> {
                // Updates one device and ignores ids of 0 or below.
                val did = msg.optInt("device_id", 0)
                val on = msg.optBoolean("online", false)
                if (did > 0) AppState.updateOnlineDevice("guest:$localId", did, on)
            }
            "promo_update" -> {
                HostService.instance?.handlePromoMessage(msg)
            }
            "pass_vouch" -> {
                Thread { runCatching { PassVouch.run(userKey, host) } }.start()
            }
            "obj_state_update" -> {
                // updated_at is in seconds and is multiplied by 1000 to store milliseconds.
                val nid = msg.optInt("num_id", 0)
                val position = msg.optString("position", "")
                val updatedAt = msg.optLong("updated_at", 0L)
                if (nid > 0) {
                    val st = ObjectPosition.parse(position)
                    Handler(Looper.getMainLooper()).post {
                        // An empty or unparseable position removes the stored state. A parsed one
                        // also releases any held moving state for that key.
                        if (st != null) {
                            val key = "g${localId}n$nid"
                            AppState.objectStates[key] =
                                ObjectState(st, updatedAt * 1000, ObjectState.Source.WS)
                            AppState.releaseHeldMoving(key, st)
                        } else AppState.objectStates.remove("g${localId}n$nid")
                    }
                }
            }
            "device_status" -> {
                // Every device_status is logged. The inline status and journal need a positive
                // number_id and non-blank text.
                val level = msg.optString("level", "info")
                val nidStat = msg.optInt("number_id", 0)
                val text = msg.optString("message", "")
                HostService.instance?.log("guest[$localId] device_status ${msg.optString("level")}: $text nid=$nidStat hold=${msg.optBoolean("hold")} event=${msg.optString("event")} other=${msg.optBoolean("other")}")
                if (nidStat > 0 && text.isNotBlank()) {
                    val svc = HostService.instance
                    val handler = Handler(Looper.getMainLooper())
                    handler.post {
                        // A held status lasts AppState.HOLD_TTL_MS; any other lasts 3.5 s.
                        val ms = if (msg.optBoolean("hold", false)) AppState.HOLD_TTL_MS else 3_500L
                        AppState.setInlineStatus("g${localId}n$nidStat", text, level, ms)
                    }
                    // Statuses marked "other" update only the inline status. Others also set the
                    // journal result and play a sound, but only for the levels success and danger.
                    if (!msg.optBoolean("other", false)) {
                        val objKey = "g${localId}n$nidStat"
                        val evName = msg.optString("event", "")
                        // The last argument tells the journal whether an event name was sent.
                        Journal.setResult(objKey, text, level, evName.isNotEmpty())
                        if (level == "success") SoundPlayer.playEvent(svc, "success")
                        else if (level == "danger") SoundPlayer.playEvent(svc, "error")
                    }
                }
            }
            "pass_open" -> {
                // Pulls the journal at once, without the 2 s delay used on connect.
                passJournal("сигнал", 0L)
            }
            "numbers_update" -> {
                val arr = msg.optJSONArray("numbers")
                // Numbers are parsed and published right away with the keys already held, and
                // avatars are re-requested even if a file exists.
                numbers = parseNumbers(arr)
                publish()
                AppState.passOnVersion.value++
                requestMissingAvatars(true)
                val kGuest = Prefs.getIncomingGuestKGuest(localId)
                // When kGuest or a delegate key exists, the bundle is always re-ingested. The same
                // array is then parsed again on the main looper, and hostLabel keeps its current
                // value if no stored key matches.
                if (kGuest != null || Prefs.getDelegatePriv(localId) != null) Thread { try {
                    Vault.ingestGuestBundle(localId, userKey, kGuest)
                    Handler(Looper.getMainLooper()).post {
                        hostLabel = Prefs.guestKeys.find { it.localId == localId }?.hostLabel ?: hostLabel
                        numbers = parseNumbers(arr)
                        publish()
                        bumpOverridesIfNumbersChanged()
                        requestMissingAvatars()
                    }
                } catch (_: Throwable) {} }.start()
            }
            "call_status" -> {
                class StatusText(val resId: Int, val level: String)
                // Maps each status to a string resource and a level; unknown statuses show
                // nothing.
                val s = when (msg.optString("status")) {
                    "accepted", "ok", "dialing" -> StatusText(R.string.guest_call_dialing, "success")
                    "awaiting_confirm", "sent_to_host" -> StatusText(R.string.guest_call_awaiting, "info")
                    "host_offline", "error", "device_offline" -> StatusText(R.string.guest_call_error, "danger")
                    "busy" -> StatusText(R.string.guest_call_busy, "warning")
                    "declined" -> StatusText(R.string.guest_call_declined, "danger")
                    else -> null
                }
                if (s != null) {
                    // Returns when the service is gone, since the text cannot be resolved.
                    val text = HostService.instance?.getString(s.resId) ?: return
                    val nid = msg.optInt("number_id", 0)
                    // Falls back to the last pressed key when number_id is missing or 0. If
                    // neither exists, nothing is shown.
                    val key = if (nid > 0) "g${localId}n$nid" else lastCallActionKey
                    Handler(Looper.getMainLooper()).post {
                        if (key != null) AppState.setInlineStatus(key, text, s.level)
                    }
                }
            }
            "error" -> {
                val reason = msg.optString("reason")
                // These reasons are press refusals: each is shown as a danger status and recorded
                // in the own journal, then the branch returns.
                val errRes = when (reason) {
                    "rate_limit" -> R.string.press_err_rate
                    "host_offline" -> R.string.press_err_host_offline
                    "disabled" -> R.string.press_err_paused
                    "device_offline" -> R.string.press_err_device_offline
                    "forbidden", "native_only" -> R.string.guest_call_error
                    else -> 0
                }
                if (errRes != 0) {
                    val nid = msg.optInt("number_id", 0)
                    val key = if (nid > 0) "g${localId}n$nid" else lastCallActionKey
                    val text = HostService.instance?.getString(errRes)
                    HostService.instance?.log("guest[$localId] press refused: $reason key=$key")
                    if (key != null && text != null) {
                        HostService.instance?.ownJournalResult(key, text, "danger")
                        Handler(Looper.getMainLooper()).post {
                            AppState.setInlineStatus(key, text, "danger")
                        }
                    }
                    return
                }
                // The remaining reasons are checked against the binding state of this device's
                // key.
                val bound = Prefs.isDeviceKeyBound(GuestSign.keyHash(userKey))
                HostService.instance?.log("guest[$localId] error reason=$reason device_pair=$bound")
                // A bound device seeing an auth error only drops the binding flag.
                if ((reason == "bad_key" || reason == "auth") && bound) {
                    Prefs.setDeviceKeyBound(GuestSign.keyHash(userKey), false)
                    return
                }
                // Terminal reasons mark the connection terminated, record the key as rejected and
                // unsubscribe its FCM topic. On the main looper they remove the key from Prefs,
                // AppState and the service runtime. bad_key and auth reach here only when the
                // device is not bound. Any other reason is only logged.
                when (reason) {
                    "expired", "already_bound", "org_key", "bad_key", "auth", "needs_new_key" -> {
                        terminated = true
                        Prefs.addRejectedKey(userKey)
                        runCatching { FcmTopics.unsubscribe(userKey) }
                        Handler(Looper.getMainLooper()).post {
                            Prefs.removeGuestKey(localId)
                            AppState.removeGuest(localId)
                            // Marks the initial sync done even though this guest never published a
                            // ready state.
                            AppState.initialSyncDone.value = true
                            HostService.instance?.removeGuestRuntime(localId)
                            // Only already_bound and the expired/needs_new_key pair set a
                            // user-facing rejection message.
                            when (reason) {
                                "already_bound" -> AppState.keyRejected.value = R.string.key_already_bound
                                "expired", "needs_new_key" -> AppState.keyRejected.value = R.string.key_needs_new
                            }
                        }
                        try {
                            ws?.close()
                        } catch (_: Exception) {}
                        ws = null
                    }
                }
            }
            "message" -> {
                // There are two decryption paths. With a group key and a '|' in the cipher,
                // ShareIn.openMessage is used. Without a group key, kGuest is used, and the
                // handler returns if kGuest is missing. A group key with no '|' gives null, so the
                // message is ignored.
                val cipher = msg.optString("cipher")
                if (cipher.isNotBlank()) {
                    try {
                        val kGrp = Prefs.getGuestKeyGrp(localId)
                        val text = if (cipher.contains('|') && kGrp != null) ShareIn.openMessage(kGrp, cipher)
                        else if (kGrp == null) Crypto.decryptString(Prefs.getIncomingGuestKGuest(localId) ?: return, cipher)
                        else null
                        // A new message is saved as pending, shown, sounded, and notified when the
                        // app is not in the foreground, then acked as delivered.
                        if (text != null && !Prefs.seenMessage(cipher)) {
                            val fromLabel = if (kGrp == null) hostLabel else (Prefs.getShareFrom(kGrp) ?: hostLabel)
                            val cipherHash = Prefs.msgHash(cipher)
                            Prefs.setPendingIncomingMessage(text, fromLabel, localId, cipherHash)
                            Handler(Looper.getMainLooper()).post {
                                AppState.incomingMessage.value =
                                    IncomingMessage(text, fromLabel, System.currentTimeMillis(), localId, cipherHash)
                                SoundPlayer.playEvent(HostService.instance, "message")
                                if (AppState.appForeground.value != true) HostService.instance?.showLocalMessageNotification(text, fromLabel)
                            }
                            Thread { runCatching { Api.messageAck(userKey, "delivered", cipherHash) } }.start()
                        } else if (text != null && !Prefs.hasPendingIncomingMessage(Prefs.msgHash(cipher))) {
                            val cipherHash = Prefs.msgHash(cipher)
                            Thread { runCatching { Api.messageAck(userKey, "read", cipherHash) } }.start()
                        }
                    } catch (_: Exception) {}
                }
            }
            "ble_fire_event_ack" -> {
                // Counterpart of flushPendingBleFireEvents: removes the queued events whose ts
                // values are listed. A non-numeric entry becomes 0.
                val arr = msg.optJSONArray("acked_ts") ?: return
                val ts = HashSet<Long>(arr.length())
                for (i in 0 until arr.length()) ts.add(arr.optLong(i))
                if (ts.isNotEmpty()) Prefs.removePendingBleFireEvents(localId, ts)
            }
            "ble_token_response" -> {
                val bleId = msg.optInt("ble_id", 0)
                val err = msg.optString("error", "")
                if (bleId == 0) return
                // "denied" removes the object from Prefs and from the visible list. Any other
                // non-empty error is ignored.
                if (err == "denied") {
                    HostService.instance?.log("guest[$localId] BLE $bleId: доступ снят, замок убран")
                    Prefs.removeIncomingBleObject(localId, bleId)
                    Handler(Looper.getMainLooper()).post {
                        AppState.guestBleObjects.removeAll { it.localKeyId == localId && it.bleId == bleId }
                    }
                    return
                }
                if (err.isNotEmpty()) return
                val kGuest = Prefs.getIncomingGuestKGuest(localId) ?: return
                // The payload is JSON encrypted under kGuest. A missing key, a decryption failure
                // or bad JSON drops the response.
                val o = runCatching {
                    val cipher = msg.optString("cipher")
                    JSONObject(Crypto.decryptString(kGuest, cipher))
                }.getOrNull() ?: return
                // token, sig and gkey are required, and a missing one or bad Base64 aborts. rssi
                // defaults to -70, and a kstate that fails to decode becomes null.
                val b = try {
                    GuestBleObject(
                        localId, bleId,
                        o.optInt("did", 0), o.optString("label", ""),
                        o.optInt("rssi", -70),
                        Base64.decode(o.getString("token"), Base64.NO_WRAP),
                        Base64.decode(o.getString("sig"), Base64.NO_WRAP),
                        Base64.decode(o.getString("gkey"), Base64.NO_WRAP),
                        o.optLong("valid_until", 0L),
                        o.optString("kstate").takeIf { it.isNotBlank() }?.let {
                            runCatching { Base64.decode(it, Base64.NO_WRAP) }.getOrNull()
                        },
                    )
                } catch (_: Exception) { return }
                val prev = Prefs.getIncomingBleObjects(localId).find { it.bleId == bleId }
                // Keeps the stored kState when the response has none, and always keeps the stored
                // last-seen time and RSSI, which this message does not set.
                val merged = if (prev != null) b.copy(kState = b.kState ?: prev.kState, lastSeenAt = prev.lastSeenAt,
                    lastSeenRssi = prev.lastSeenRssi) else b
                Prefs.upsertIncomingBleObject(merged)
                Handler(Looper.getMainLooper()).post {
                    // Replaces the entry in place when it is listed. Otherwise it is added unless
                    // the user hid that lock.
                    val idx = AppState.guestBleObjects.indexOfFirst { it.localKeyId == localId && it.bleId == bleId }
                    if (idx >= 0) AppState.guestBleObjects[idx] = merged
                    else if (!Prefs.isIncomingBleHidden(localId, bleId)) AppState.guestBleObjects.add(merged)
                }
            }
            "ble_revokes" -> {
                // Each item is stored only if sig decodes to exactly 16 bytes, lock_did and
                // guest_id are non-zero and version is above 0. revoked defaults to true when
                // absent. A bad item is skipped alone.
                val items = msg.optJSONArray("items") ?: return
                for (i in 0 until items.length()) {
                    val item = items.optJSONObject(i) ?: continue
                    var sig: ByteArray? = null
                    try {
                        sig = Base64.decode(item.optString("sig"), Base64.NO_WRAP)
                    } catch (_: Exception) {}
                    val lockDid = item.optInt("lock_did", 0)
                    val victim = item.optInt("guest_id", 0)
                    val gen = item.optInt("version", 0)
                    if (sig != null && sig.size == 16 && lockDid != 0 && victim != 0 && gen > 0) {
                        val rec = Prefs.BleRevRec(
                            victim, gen,
                            item.optInt("revoked", 1) == 1,
                            sig,
                        )
                        Prefs.putBleRevoke(lockDid, rec)
                    }
                }
            }
            "avatar_data" -> {
                val nid = msg.optInt("number_id", 0)
                if (nid <= 0) return
                val cipher = msg.optString("avatar_cipher").ifBlank { null }
                // Tries every object key stored for the number. No cipher or no successful
                // decryption means nothing happens.
                val bytes = cipher?.let { Crypto.decryptBytesAny(Prefs.incomingObjectKeys(localId, nid), it) }
                if (bytes != null) {
                    val locKey = "g${localId}n$nid"
                    val prevAvatar = Prefs.getOverride(locKey).second
                    // A preset avatar chosen earlier wins, and the image is not written.
                    if (prevAvatar?.startsWith("preset:") == true) return
                    try {
                        val svc = HostService.instance ?: return
                        val dir = File(svc.filesDir, "avatars").apply { mkdirs() }
                        // Overwrites avatars/g<localId>n<nid>.jpg under filesDir and stores its
                        // path as the override. Bumping overridesVersion tells observers to
                        // reload.
                        val f = File(dir, "g${localId}n$nid.jpg")
                        f.writeBytes(bytes)
                        Prefs.setAvatarOverride(locKey, f.absolutePath)
                        Handler(Looper.getMainLooper()).post {
                            AppState.overridesVersion.value++
                        }
                    } catch (_: Exception) {}
                }
            }
        }
    }

    /**
     * Preset avatars are never requested. Without forceRefresh, a number is skipped when its
     * override path points to an existing file; with it, every non-preset avatar is requested
     * again. Replies arrive as avatar_data.
     */
    private fun requestMissingAvatars(forceRefresh: Boolean = false) {
        if (HostService.instance == null) return
        for (n in numbers) {
            if (!n.hasAvatar) continue
            val key = "g${localId}n${n.id}"
            val prev = Prefs.getOverride(key).second
            if (prev?.startsWith("preset:") == true || (!forceRefresh && prev != null && File(prev).exists())) continue
            ws?.send(JSONObject().put("type", "avatar_request").put("number_id", n.id))
            HostService.instance?.log("guest[$localId] avatar_request num=${n.id}")
        }
    }

    /**
     * Compares the list's hashCode, so change detection depends on GuestNumberInfo's hashCode.
     * overridesVersion is bumped only when the hash differs from the last one.
     */
    private fun bumpOverridesIfNumbersChanged(): Boolean {
        val h = numbers.hashCode()
        if (h == lastNumbersHash) return false
        lastNumbersHash = h
        AppState.overridesVersion.value++
        return true
    }

    private var lastNumbersHash = 0
    /**
     * Entries that are not objects, or whose id is 0 or below, are skipped, and a failure inside
     * one entry drops only that entry. Besides building the list, it may set undecryptedSeen,
     * update avatar overrides and wh_toggle prefs, delete avatar files and append to fcm.log.
     */
    private fun parseNumbers(arr: JSONArray?): List<GuestNumberInfo> {
        fun deleteAvatarFile(numId: Int) {
            try {
                val svc = HostService.instance ?: return
                File(svc.filesDir, "avatars/g${localId}n$numId.jpg").let { if (it.exists()) it.delete() }
            } catch (_: Throwable) {}
        }

        if (arr == null) return emptyList()
        return buildList {
        for (i in 0 until arr.length()) {
            val n = try { arr.getJSONObject(i) } catch (_: Exception) { continue }
            val id = n.optInt("id", 0)
            if (id <= 0) continue
            try {
                // A null or blank data_cipher counts as absent. decryptStringAny tries each stored
                // object key.
                val raw = if (n.isNull("data_cipher")) null else n.optString("data_cipher").takeIf { it.isNotBlank() }
                val kAll = Prefs.incomingObjectKeys(localId, id)
                val data = if (raw != null && kAll.isNotEmpty()) {
                    Crypto.decryptStringAny(kAll, raw)?.let { runCatching { JSONObject(it) }.getOrNull() }
                } else null
                // Missing keys alone do not set the flag; guest_ok checks for missing keys
                // separately.
                if (raw != null && kAll.isNotEmpty() && data == null) undecryptedSeen = true
                val noKeys = Prefs.getIncomingGuestKGuest(localId) == null && Prefs.getDelegatePriv(localId) == null
                val grp = Prefs.getGuestKeyGrp(localId)
                // Placeholder label while the object cannot be decrypted yet.
                val fallbackLabel = if (grp != null && kAll.isEmpty()) {
                    HostService.instance?.getString(R.string.passon_waiting_owner) ?: "?"
                } else if (noKeys) {
                    HostService.instance?.getString(R.string.guest_object_no_name) ?: "?"
                } else "?"
                val label = data?.optString("label")?.takeIf { it.isNotBlank() }
                    ?: n.optString("label", "").takeIf { it.isNotBlank() }
                    ?: fallbackLabel
                val avatarType = data?.optString("avatar_type")?.takeIf { it.isNotBlank() }
                val key = "g${localId}n$id"
                val prev = Prefs.getOverride(key).second
                // A file avatar in the data clears a preset override, because avatar_data refuses
                // to write over a preset.
                if (avatarType == "file" && prev?.startsWith("preset:") == true) {
                    Prefs.setAvatarOverride(key, null)
                }
                try {
                    val svc = HostService.instance
                    if (svc != null) {
                        File(svc.filesDir, "fcm.log").appendText(
                            "${SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())} parseNum nid=$id cipher=${raw != null} kObj=${kAll.isNotEmpty()} dec=${data != null} avatarType='$avatarType' prev='$prev'\n"
                        )
                    }
                } catch (_: Throwable) {}
                // A preset in the data becomes the override and the stored file is deleted.
                // Decrypted data without avatar_type clears both. Data that could not be decrypted
                // leaves both unchanged.
                if (avatarType != null && avatarType.startsWith("preset:")) {
                    Prefs.setAvatarOverride(key, avatarType)
                    deleteAvatarFile(id)
                } else if (avatarType == null && data != null) {
                    Prefs.setAvatarOverride(key, null)
                    deleteAvatarFile(id)
                }
                // Compares the override with the value read before this entry's changes.
                if (Prefs.getOverride(key).second != prev) {
                    Handler(Looper.getMainLooper()).post { AppState.overridesVersion.value++ }
                }
                if (data != null) {
                    // Stored only from decrypted data; sendCall reads it to decide whether to add
                    // an action field.
                    Prefs.setIncomingWhToggle(localId, id, data.optInt("wh_toggle", 0) == 1)
                }
                // Defaults: type "call", radius 80, geo and wifi available unless sent as 0,
                // wifi_min_match 5. A device_id of 0 or below becomes null. hasAvatar is true for
                // a file avatar type or has_avatar = 1.
                add(GuestNumberInfo(
                    id,
                    label,
                    n.optString("type", "call"),
                    if (n.isNull("device_id")) null else n.optInt("device_id").takeIf { it > 0 },
                    n.optInt("radius", 80),
                    n.optString("time_from").takeIf { it.isNotBlank() },
                    n.optString("time_to").takeIf { it.isNotBlank() },
                    n.optInt("geo_available", 1) == 1,
                    n.optInt("wifi_available", 1) == 1,
                    n.optInt("wifi_min_match", 5),
                    if (n.isNull("share_lat")) null else n.optDouble("share_lat"),
                    if (n.isNull("share_lon")) null else n.optDouble("share_lon"),
                    avatarType == "file" || n.optInt("has_avatar", 0) == 1,
                ))
            } catch (_: Throwable) {}
        }
        }
    }


    /**
     * Returns only OFFLINE or READY; CONNECTING is set only by the socket status callback.
     */
    private fun computeState(): ActionState = if (disabled || !hostOnline) ActionState.OFFLINE else ActionState.READY
    /**
     * The posted block reads the fields when it runs, not when publish was called.
     */
    private fun publish() {
        if (terminated) return
        Handler(Looper.getMainLooper()).post {
            if (terminated) return@post
            AppState.upsertGuest(GuestState(localId, hostLabel, state, numbers, hostLastSeen))
            AppState.actionOrderVersion.value++
            val hiddenCount = numbers.count { Prefs.isIncomingObjectHidden(localId, it.id) }
            runCatching { File(HostService.instance?.filesDir ?: return@runCatching, "fcm.log")
                .appendText("${SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())} guest#$localId показан: объектов=${numbers.size}, скрыто=$hiddenCount, состояние=$state\n") }
            val svc = HostService.instance
            // Marks the initial sync done when there is no service, no registered host, or the
            // host sync has already finished.
            if (svc == null || !Prefs.isHostRegistered() || svc.hostSyncDone) AppState.initialSyncDone.value = true
        }
    }

    companion object {
        /**
         * Minimum gap between token renew requests for the same BLE id, used by
         * requestBleTokenRenew.
         */
        private const val RENEW_THROTTLE_MS = 60_000L
    }
}
