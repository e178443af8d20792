/*
 * Runs as a sticky foreground service. It restores state from Prefs into AppState, then keeps one
 * GuestConn per guest key and one owner WebSocket per owner account, and starts the Wi-Fi and
 * rules tick, the BLE scan with its watchdog alarm, and the geo tracker. Owner messages go through
 * handleHost. Call requests there pass signature, reaction and busy checks, then dial on the main
 * thread or wait for the owner's answer. syncHostData and syncPendingHostKeys work on plain
 * threads and publish through the main handler, the only path here that replaces hostNumbers and
 * hostKeys.
 */
package com.calvovik.app.host

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.calvovik.app.R
import com.calvovik.app.ble.BleCrypto
import com.calvovik.app.ble.BleScanRegistrar
import com.calvovik.app.data.AppState
import com.calvovik.app.data.HostKeyInfo
import com.calvovik.app.data.HostNumberInfo
import com.calvovik.app.data.Journal
import com.calvovik.app.data.PendingConfirm
import com.calvovik.app.data.PromoData
import com.calvovik.app.net.Api
import com.calvovik.app.net.WsClient
import com.calvovik.app.store.GuestSign
import com.calvovik.app.store.Prefs
import com.calvovik.app.store.Vault
import com.calvovik.app.ui.SetRestoreOffer
import com.calvovik.app.util.SoundPlayer
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Фоновая служба хоста. Держит по одному GuestConn на каждый полученный ключ и по одному
 * сокету владельца на каждый сервер, где этот телефон зарегистрирован хостом; запускает
 * проверку Wi-Fi, геотрекер и BLE-скан со сторожем, синхронизирует объекты и ключи хоста.
 *
 * Сокет владельца (`wss://<host>/ws`): после открытия шлёт `host_hello` {device_id,
 * device_secret, device_fp} и сохранённые socket-отзывы; принимает `devices_online` /
 * `device_online` (устройства своих номеров), `call` {call_id, number_id, key_id?, press?} —
 * звонок на свой номер по нажатию гостя, ответ `call_status` {call_id, status} — и `host_sync`
 * (объекты или ключи изменились на сервере).
 */
class HostService : Service() {

    companion object {
        /**
         * Set in onCreate and cleared in onDestroy only if it still points at this service.
         * Volatile makes it visible to the BLE and network threads that call log through it.
         */
        @get:JvmName("instance") @Volatile var instance: HostService? = null
        fun getInstance(): HostService? = instance

        /**
         * Identifies the ongoing foreground notification.
         */
        private const val NOTIF_ID = 7001
        /**
         * Period of the Wi-Fi and rules tick.
         */
        private const val WIFI_PERIOD_MS = 30_000L
        /**
         * Delay until the next BLE scan watchdog alarm.
         */
        private const val WDG_PERIOD_MS = 60_000L

        fun start(ctx: Context) {
            // A service started this way must call startForeground soon after. onCreate does this
            // through goForeground.
            ContextCompat.startForegroundService(ctx, Intent(ctx, HostService::class.java))
        }
    }

    /**
     * Main-thread handler: calls are placed, confirmations shown and AppState lists replaced
     * through it.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Keyed by the guest key's local id. Concurrent maps, because they are read from worker
     * threads as well.
     */
    private val guestConns = ConcurrentHashMap<Int, GuestConn>()
    /**
     * Keyed by server host name, one socket per owner account host.
     */
    private val hostSockets = ConcurrentHashMap<String, WsClient>()
    private var wifi: WifiChecker? = null
    var geoTracker: GeoTracker? = null
        private set

    /**
     * Becomes true after the first syncHostData result is published and is never reset here.
     */
    @Volatile var hostSyncDone = false
        private set

    /**
     * Stops a second syncPendingHostKeys from starting while one is running. It is cleared in the
     * thread's finally block.
     */
    @Volatile private var keysSyncRunning = false

    private val wifiTick = object : Runnable {
        override fun run() {
            // An exception in check skips checkRules for that tick only. The reschedule below
            // always runs.
            runCatching { wifi?.check(); geoTracker?.checkRules() }
            main.postDelayed(this, WIFI_PERIOD_MS)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Set first, before any of the startup work below.
        instance = this
        AppState.serviceStartedAt.value = System.currentTimeMillis()
        // Foreground is entered before the slower disk and network setup, as
        // startForegroundService requires.
        goForeground()
        log("HostService start")
        // Prefs must be initialised before any of the reads below.
        Prefs.init(this)
        // Состояние с диска: свои номера, BLE-объекты, ключи гостя и журнал.
        if (AppState.hostNumbers.isEmpty()) AppState.hostNumbers.addAll(Prefs.getHostNumbers())
        // Each list is filled only when empty, so a new service in a process that still holds
        // AppState does not add duplicates.
        if (AppState.bleObjects.isEmpty()) AppState.bleObjects.addAll(Prefs.getBleObjects())
        if (AppState.guestBleObjects.isEmpty()) for (g in Prefs.guestKeys) {
            // Incoming BLE objects the user has hidden are not loaded.
            AppState.guestBleObjects.addAll(Prefs.getIncomingBleObjects(g.localId)
                .filter { !Prefs.isIncomingBleHidden(g.localId, it.bleId) })
        }
        if (AppState.guests.isEmpty()) Prefs.hydrateGuestsFromDisk().forEach { AppState.upsertGuest(it) }
        if (AppState.journal.isEmpty()) runCatching { Journal.loadFromPrefs() }
        AppState.hostRegistered.value = Prefs.isHostRegistered()
        // addGuestRuntime ignores ids that already have a connection.
        for (g in Prefs.guestKeys) addGuestRuntime(g.localId, g.key, g.host)
        reloadHost()
        syncHostData()
        syncPendingHostKeys()
        wifi = WifiChecker(this).also { it.start() }
        // The first tick runs on the next main-loop pass, then every 30 s.
        main.post(wifiTick)
        // A failure to register the background scan does not stop the service from starting.
        runCatching { BleScanRegistrar.ensure(this) }
        scheduleBleScanWatchdog()
        ensureGeoTracker()
    }

    /**
     * The system recreates the service after killing it. The intent is not used.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        main.removeCallbacks(wifiTick)
        wifi?.stop()
        geoTracker?.stop()
        // The keys are copied first, because removeGuestRuntime removes entries from this map.
        for (id in guestConns.keys.toList()) removeGuestRuntime(id)
        for (ws in hostSockets.values) runCatching { ws.close() }
        hostSockets.clear()
        // Cleared only when still pointing here, so a newer instance's reference is kept.
        if (instance === this) instance = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun goForeground() {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(NotificationChannel("host",
            getString(R.string.notif_channel_host), NotificationManager.IMPORTANCE_LOW))
        // Falls back to an empty Intent when the package has no launch activity.
        val open = PendingIntent.getActivity(this, 7001, packageManager.getLaunchIntentForPackage(packageName) ?: Intent(),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val n = NotificationCompat.Builder(this, "host")
            .setSmallIcon(R.drawable.ic_notif)
            .setContentTitle(getString(R.string.notif_host_title))
            .setContentText(getString(R.string.notif_host_text))
            .setOngoing(true)
            .setContentIntent(open)
            .build()
        // Геотрекеру нужен тип location, а он разрешён только при выданном разрешении.
        val loc = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        // Example: without fine location permission the type is DATA_SYNC alone. With it, LOCATION
        // is added for the geo tracker.
        val type = ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC or
            (if (loc) ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else 0)
        // A refused startForeground is only logged, and the service goes on running.
        try { ServiceCompat.startForeground(this, NOTIF_ID, n, type) }
        catch (e: Exception) { log("startForeground failed: ${e.javaClass.simpleName}: ${e.message}") }
    }

    /** Строка в host.log; ошибки записи глотаются. */
    fun log(line: String) {
        // Each line starts with the time alone (HH:mm:ss, no date) and is appended to
        // filesDir/host.log.
        runCatching { File(filesDir, "host.log").appendText("${SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())} $line\n") }
    }

    // ── Ключи гостя ──────────────────────────────────────────────────────

    fun addGuestRuntime(localId: Int, userKey: String, host: String) {
        // A second call for the same id keeps the running connection and ignores the new key and
        // host.
        if (guestConns.containsKey(localId)) return
        val c = GuestConn(localId, userKey, host)
        guestConns[localId] = c
        c.start()
    }

    fun removeGuestRuntime(localId: Int) {
        // An unknown id does nothing.
        guestConns.remove(localId)?.stop()
    }

    fun guestConn(localId: Int): GuestConn? = guestConns[localId]

    fun ensureAllWsAlive() {
        // Each guest connection checks its own socket.
        for (c in guestConns.values) c.ensureWsAlive()
        // Сокет владельца для серверов, где он ещё не открыт.
        if (Prefs.ownerAccounts().any { !hostSockets.containsKey(it.host) }) reloadHost()
    }

    fun flushPendingBleFireEvents() {
        for (c in guestConns.values) c.flushPendingBleFireEvents()
    }

    // ── Сокет владельца ──────────────────────────────────────────────────

    /** Переоткрывает сокеты владельца по текущим учётным записям хоста. */
    fun reloadHost() {
        // The registration flag is refreshed first, so the UI follows the current accounts.
        AppState.hostRegistered.value = Prefs.isHostRegistered()
        // Every existing owner socket is closed before new ones are built from the accounts.
        for (ws in hostSockets.values) runCatching { ws.close() }
        hostSockets.clear()
        for (acc in Prefs.ownerAccounts()) {
            val host = acc.host
            // lateinit lets the callbacks refer to the socket that is still being built.
            lateinit var ws: WsClient
            ws = WsClient(
                "wss://$host/ws",
                { msg -> handleHost(host, ws, msg) },
                { st ->
                    if (st == "open") {
                        // Sent each time the socket reports "open", so every connection starts by
                        // identifying the device to the server.
                        ws.send(JSONObject().put("type", "host_hello").put("device_id", acc.deviceId)
                            .put("device_secret", acc.deviceSecret).put("device_fp", Prefs.fpFor(host)))
                        // Stored socket revocations stay in Prefs and are sent again after hello
                        // on every open.
                        for (m in Prefs.getSocketRevokes(host)) ws.send(m)
                    }
                },
                { s -> log("host[$host] $s") },
            )
            // The map holds one socket per host, so a later account with the same host replaces
            // the earlier entry.
            hostSockets[host] = ws
            ws.connect()
        }
    }

    private fun handleHost(host: String, ws: WsClient, msg: JSONObject) {
        // Message types not listed are ignored.
        when (msg.optString("type")) {
            "devices_online" -> AppState.setOnlineDevices("host:$host",
                msg.optJSONArray("device_ids")?.let { a -> (0 until a.length()).map { a.getInt(it) }.toSet() } ?: emptySet())
            "device_online" -> {
                val did = msg.optInt("device_id", 0)
                // A device_id of 0, or a missing one, is ignored.
                if (did > 0) AppState.updateOnlineDevice("host:$host", did, msg.optBoolean("online", false))
            }
            "host_sync" -> syncHostData()
            "promo_update" -> handlePromoMessage(msg)
            "call" -> hostCall(host, ws, msg)
        }
    }

    // Звонок на свой номер по нажатию гостя. Подпись нажатия проверяется ключом гостя,
    // повтор nonce отклоняется.
    private fun hostCall(host: String, ws: WsClient, msg: JSONObject) {
        val callId = msg.optString("call_id")
        val sid = msg.optInt("number_id", 0)
        val keyId = msg.optInt("key_id", 0)
        // Every status answer carries the call_id and number_id of the request, so the server can
        // match it.
        fun status(s: String) = ws.send(JSONObject().put("type", "call_status").put("call_id", callId)
            .put("number_id", sid).put("status", s))
        // The server's number id is mapped to the local id before the lookup.
        val localId = Prefs.localIdFor(host, sid)
        // Only this host's numbers of type "call" can be dialled. A missing number or blank phone
        // answers "error".
        val n = AppState.hostNumbers.find { it.host == host && it.id == localId && it.type == "call" }
        if (n == null || n.phone.isBlank()) { status("error"); return }
        val press = msg.optJSONObject("press")
        // A request without press skips signature checking and goes straight to the reaction
        // checks.
        if (press != null) {
            val plain = Prefs.getKeyPlain(host, keyId)
            val action = press.optString("action", "")
            val nonce = press.optString("nonce", "")
            // Needs the stored key plaintext and a valid signature. Because of &&, pressNonceFresh
            // is checked only after the signature passes.
            val ok = plain != null && GuestSign.verifyPress(GuestSign.publicKey(plain), host, sid, action,
                press.optLong("ts"), nonce, press.optString("sig")) && Prefs.pressNonceFresh(nonce)
            // Any failed check answers "declined" before any reaction checks.
            if (!ok) { log("call $callId num=$localId: подпись нажатия не прошла"); status("declined"); return }
            // Records the verified press under "host|callId" with the key, number and action.
            Prefs.putPressVerified("$host|$callId", keyId, localId, action)
        }
        // Built once and run later, either on the main thread or from the owner's confirmation.
        val place = Runnable {
            val placed = Calls.place(this, n.phone, hangupFor(localId))
            log("call $callId num=$localId placed=$placed")
            // The journal names the guest's label for this key, or the host when the label is
            // blank.
            if (placed) Journal.log(Prefs.getOwnerGuestLabel(host, keyId).ifBlank { host }, n.label, "h$localId")
            // The server learns whether dialling started: "dialing" or "error".
            status(if (placed) "dialing" else "error")
        }
        // Реакции «выкл»: звонок не ставится; владелец в звонке и «обслуживать в звонке» выкл — «занято».
        val react = Prefs.getKeyNumberCallReact(host, keyId, localId)
        // The checks run in order: reactions off, then busy, then ask.
        if (react == "off") { log("call $callId num=$localId: реакции выкл"); status("declined"); return }
        // "busy" is sent only when the number does not serve during a call and a call is already
        // active.
        if (!Prefs.getKeyNumberServeInCall(host, keyId, localId) && Calls.inCall(this)) { status("busy"); return }
        // Реакция «спросить»: звонок ждёт решения владельца (диалог по AppState.pendingConfirm).
        if (react == "ask") {
            // The callback waits in confirms until answerConfirm receives the owner's decision for
            // this callId.
            confirms[callId] = { allow -> if (allow) place.run() else status("declined") }
            // The dialog state and sound are set on the main thread.
            main.post {
                AppState.pendingConfirm.value = PendingConfirm(callId, Prefs.getOwnerGuestLabel(host, keyId).ifBlank { host }, n.label)
                SoundPlayer.playEvent(this, "confirm")
            }
            // The server hears "awaiting_confirm" at once. The final status comes later, from
            // place or as "declined".
            status("awaiting_confirm")
            return
        }
        // Without ask, the call is placed on the main thread.
        main.post(place)
    }

    /**
     * Pending owner decisions keyed by call_id. Entries are removed only by answerConfirm.
     */
    private val confirms = ConcurrentHashMap<String, (Boolean) -> Unit>()

    /** Решение владельца по звонку, ждущему подтверждения. */
    fun answerConfirm(callId: String, allow: Boolean) {
        // The dialog is cleared even when the callId is unknown.
        AppState.pendingConfirm.value = null
        // remove ensures each pending call is decided at most once.
        confirms.remove(callId)?.invoke(allow)
    }

    /** Секунды авто-сброса номера; 0 у номера — общая настройка. */
    fun hangupFor(localId: Int): Int = Prefs.getNumberHangup(localId).takeIf { it > 0 } ?: -1

    // ── Синхронизация объектов и ключей хоста ─────────────────────────────

    /**
     * Забирает с каждого сервера хоста его номера и ключи (`host_sync.php`: numbers[] {id, type,
     * data_cipher, webhook_mode, webhook_url, webhook_secret, device_id_ref}, keys[] {id, number_ids,
     * ble_ids, mode, force_when_busy, native_only, org_id, delegate_depth}, limits {numbers, keys})
     * и публикует их в главном потоке. Сервер, не ответивший, сохраняет прежние записи.
     */
    fun syncHostData() {
        // Network calls run on a plain thread, and the result is published only through main.
        Thread {
            val accounts = Prefs.ownerAccounts()
            val numbers = mutableListOf<HostNumberInfo>()
            val keys = mutableListOf<HostKeyInfo>()
            val synced = mutableSetOf<String>()
            for (acc in accounts) {
                // An exception becomes null and is treated like no answer.
                val r = runCatching { Api.hostSync(acc.deviceId, acc.deviceSecret, host = acc.host) }.getOrNull()
                // A failed host is left out of synced, so its existing numbers and keys survive
                // the publish below.
                if (r == null || r.optString("error").isNotBlank()) {
                    log("host_sync ${acc.host}: ${r?.optString("error") ?: "нет ответа"}")
                    // "auth": the server no longer knows this install; offer to restore there what the phone holds.
                    if (r?.optString("error") == "auth") main.post {
                        // With no known key for the host, a placeholder key with id 0 and mode
                        // "auto" is offered.
                        if (AppState.hostNumbers.any { it.host == acc.host }) SetRestoreOffer(AppState.hostKeys
                            .firstOrNull { it.host == acc.host } ?: HostKeyInfo(acc.host, 0, "", emptyList(), "auto"))()
                    }
                    continue
                }
                // Only hosts that answered without an error get their entries replaced.
                synced += acc.host
                r.optJSONObject("limits")?.let {
                    // Missing limit fields fall back to 10 numbers and 10 keys.
                    AppState.limitsByHost[acc.host] = it.optInt("numbers", 10) to it.optInt("keys", 10)
                }
                numbers += parseNumbers(acc.host, r.optJSONArray("numbers"))
                keys += parseKeys(acc.host, r.optJSONArray("keys"))
            }
            // Keys still waiting for upload are added on every sync, marked pending, so the UI
            // lists them alongside server keys.
            for (pk in Prefs.getPendingHostKeys()) keys += HostKeyInfo(pk.host, pk.localId, pk.label, pk.numberIds,
                "auto", pk.forceWhenBusy, pending = true, userKey = pk.userKey, delegateDepth = pk.delegateDepth,
                nativeOnly = pk.nativeOnly, bleIds = pk.bleIds, access = pk.access)
            main.post {
                // Example: A answered and B failed, so B's numbers are kept and A's are replaced
                // by the fresh list.
                val keepN = AppState.hostNumbers.filter { it.host !in synced }
                // Pending keys are dropped here because the Prefs queue above has just re-added
                // them, which avoids duplicates.
                val keepK = AppState.hostKeys.filter { it.host !in synced && !it.pending }
                AppState.hostNumbers.clear(); AppState.hostNumbers.addAll(keepN + numbers)
                AppState.hostKeys.clear(); AppState.hostKeys.addAll(keepK + keys)
                // Only numbers are written back to Prefs. Keys live in AppState alone.
                Prefs.saveHostNumbers(AppState.hostNumbers.toList())
                // Bumping the version lets the action list reorder after the change.
                AppState.actionOrderVersion.value++
                hostSyncDone = true
                AppState.initialSyncDone.value = true
                // The geo tracker is refreshed after each publish, since its zones come from
                // stored settings.
                ensureGeoTracker()
            }
        }.start()
    }

    private fun parseNumbers(host: String, arr: JSONArray?): List<HostNumberInfo> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            val sid = o.optInt("id", 0)
            if (sid <= 0) return@mapNotNull null
            // The server id is mapped to the local id that AppState and Prefs use.
            val id = Prefs.localIdFor(host, sid)
            // The earlier entry supplies phone and label when decryption yields nothing.
            val prev = AppState.hostNumbers.find { it.host == host && it.id == id }
            // Телефон и название хранятся на сервере только зашифрованными.
            val data = Vault.readDataCipher(id, o.optString("data_cipher").ifBlank { null })
            // JSON null and blank strings both become null.
            fun str(k: String) = if (o.isNull(k)) null else o.optString(k).ifBlank { null }
            HostNumberInfo(
                host, id,
                data?.optString("phone")?.ifBlank { null } ?: prev?.phone ?: Prefs.getLocalPhone(id) ?: "",
                data?.optString("label")?.ifBlank { null } ?: prev?.label ?: "",
                o.optString("type", "call"),
                webhookMode = str("webhook_mode"),
                webhookUrl = str("webhook_url") ?: data?.optString("webhook_url")?.ifBlank { null },
                webhookSecret = str("webhook_secret") ?: data?.optString("webhook_secret")?.ifBlank { null },
                deviceId = o.optInt("device_id_ref", o.optInt("device_id", 0)).takeIf { it > 0 },
            )
        }
    }

    private fun parseKeys(host: String, arr: JSONArray?): List<HostKeyInfo> {
        if (arr == null) return emptyList()
        // Both number_ids and ble_ids are mapped from server ids to local ids.
        fun ints(a: JSONArray?) = a?.let { (0 until it.length()).map { i -> Prefs.localIdFor(host, it.getInt(i)) } } ?: emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            val id = o.optInt("id", 0)
            // Entries with a non-positive id are skipped.
            if (id <= 0) return@mapNotNull null
            HostKeyInfo(
                host, id, Prefs.getOwnerGuestLabel(host, id), ints(o.optJSONArray("number_ids")),
                o.optString("mode", "auto"), o.optBoolean("force_when_busy"),
                orgId = o.optInt("org_id", 0).takeIf { it > 0 },
                delegateDepth = o.optInt("delegate_depth", 0),
                nativeOnly = o.optBoolean("native_only"),
                bleIds = ints(o.optJSONArray("ble_ids")),
            )
        }
    }

    /** Выгружает ключи, выданные без сети; IssueKeyAction ждёт их ухода из очереди. */
    fun syncPendingHostKeys() {
        // Skips while an upload is running. The flag is cleared in finally, even after an
        // exception.
        if (keysSyncRunning) return
        keysSyncRunning = true
        Thread {
            var any = false
            try {
                for (pk in Prefs.getPendingHostKeys()) {
                    // Keys still inside their retry backoff are left for a later call.
                    if (!Prefs.shouldRetryNow("hkey", pk.localId)) continue
                    // A host without stored credentials leaves its key pending, with no backoff
                    // change.
                    val (id, secret) = Prefs.credsFor(pk.host) ?: continue
                    val r = runCatching {
                        Api.keyCreate(id, secret, pk.label, pk.numberIds, pk.forceWhenBusy, pk.bundleCipher,
                            pk.userKey, pk.nativeOnly, pk.orgCode.ifBlank { null }, pk.orgId, pk.delegateDepth,
                            pk.orgLabels, pk.bleIds, pk.access, pk.host)
                    }.getOrNull()
                    // A missing reply, an error reply or an id of 0 or less all count as failure.
                    val kid = r?.optInt("id", 0) ?: 0
                    if (kid <= 0) {
                        log("pending key ${pk.localId}: ${r?.optString("error") ?: "нет сети"}")
                        // Failure lengthens this key's backoff, and the loop moves on to the next
                        // key.
                        Prefs.bumpRetryBackoff("hkey", pk.localId); continue
                    }
                    // On success the local record is moved to the server id, the label is kept,
                    // and the key leaves the queue with its backoff cleared.
                    Prefs.rekeyHostKey(pk.localId, kid, pk.host, pk.host)
                    Prefs.setOwnerGuestLabel(pk.host, kid, pk.label)
                    Prefs.removePendingHostKey(pk.localId)
                    Prefs.clearRetryBackoff("hkey", pk.localId)
                    any = true
                }
            } finally { keysSyncRunning = false }
            // After any upload, a host sync replaces the pending entry with the server's key.
            if (any) syncHostData()
        }.start()
    }

    // ── Отзывы ───────────────────────────────────────────────────────────

    /** Подписанный отзыв (revoked = true) или возврат доступа гостя к своему BLE-замку. */
    fun sendBleRevoke(bleId: Int, guestDid: Int, revoked: Boolean, viaHost: String) {
        // The object is looked up in AppState first, then in Prefs. An unknown bleId sends and
        // stores nothing.
        val obj = AppState.bleObjects.find { it.id == bleId } ?: Prefs.getBleObjects().find { it.id == bleId } ?: return
        val lockDid = obj.ownerDeviceId
        // The version counts up per lock device id.
        val ver = Prefs.nextBleRevokeVersion(lockDid)
        val sig = BleCrypto.revokeSig(obj.ownerSecret, guestDid, ver, revoked)
        // Stored under the lock device id, the same id that BleFire passes to
        // Prefs.pendingBleRevokes.
        Prefs.putBleRevoke(lockDid, Prefs.BleRevRec(guestDid, ver, revoked, sig))
        // Sent only if a socket for viaHost exists. Otherwise the revocation exists only in local
        // storage.
        hostSockets[viaHost]?.send(JSONObject().put("type", "ble_revoke").put("lock_did", lockDid)
            .put("guest_id", guestDid).put("version", ver).put("revoked", if (revoked) 1 else 0)
            .put("sig", Base64.encodeToString(sig, Base64.NO_WRAP)))
        log("ble revoke lock=$lockDid guest=$guestDid v=$ver revoked=$revoked via $viaHost")
    }

    /** Отзыв (revoked = true) или возврат доступа гостя к розетке-устройству; хранится до отправки. */
    fun sendSocketRevoke(numberId: Int, guestDid: Int, revoked: Boolean) {
        val host = Api.hostOfNumber(numberId)
        // The per-number owner secret signs the revocation.
        val secret = Prefs.getOrCreateSocketOwnerSecret(numberId)
        val ver = Prefs.nextRevokeVersion(numberId)
        val m = JSONObject().put("type", "sock_revoke").put("number_id", Prefs.serverIdOf(numberId))
            .put("guest_id", guestDid).put("version", ver).put("revoked", if (revoked) 1 else 0)
            .put("sig", Base64.encodeToString(BleCrypto.revokeSig(secret, guestDid, ver, revoked), Base64.NO_WRAP))
        // Stored per host, so reloadHost sends it again every time that host's socket opens.
        Prefs.putSocketRevoke(host, numberId, m)
        // Without an open socket for the host, only the stored copy remains.
        hostSockets[host]?.send(m)
        log("socket revoke num=$numberId guest=$guestDid v=$ver revoked=$revoked")
    }

    // ── Промо, уведомления, журнал ───────────────────────────────────────

    private fun promoOf(o: JSONObject?): PromoData? {
        // A missing promo, or an id of 0 or less, yields null, which clears the shown promo.
        if (o == null || o.optInt("id", 0) <= 0) return null
        fun s(k: String) = o.optString(k).takeIf { it.isNotBlank() }
        // Defaults: type "standard", display "infinite", 900 s cache, 96 dp height.
        return PromoData(o.optInt("id"), o.optString("type", "standard"), s("icon_url"), s("banner_url"),
            o.optString("title"), s("body"), s("button_text"), s("button_url"), s("bg_color"), s("text_color"),
            o.optString("display_mode", "infinite"), o.optInt("cache_ttl", 900), o.optInt("height_dp", 96))
    }

    private fun applyPromo(p: PromoData?) {
        // Both the cache and its time are written, so reloadPromo treats the result as fresh.
        Prefs.setCachedPromo(p)
        Prefs.setCachedPromoTs(System.currentTimeMillis())
        // A promo the user already clicked is stored but not shown.
        main.post { AppState.promo.value = p?.takeIf { it.id !in Prefs.getClickedPromoIds() } }
    }

    fun handlePromoMessage(msg: JSONObject) = applyPromo(promoOf(msg.optJSONObject("promo")))

    /** Промо из кэша, пока он свеж; иначе — с сервера. */
    fun reloadPromo() {
        val cached = Prefs.getCachedPromo()
        // Example: with cacheTtl 900 and a cache 600 s old, 600 < 900, so the cache is used and no
        // request is made.
        val ttlMs = (cached?.cacheTtl ?: 900) * 1000L
        if (System.currentTimeMillis() - Prefs.getCachedPromoTs() < ttlMs) {
            AppState.promo.value = cached?.takeIf { it.id !in Prefs.getClickedPromoIds() }
            return
        }
        // The version name is sent with the request, or "" if it cannot be read.
        val ver = runCatching { packageManager.getPackageInfo(packageName, 0).versionName }.getOrNull() ?: ""
        Thread {
            runCatching {
                // Uses the app language setting, or the system language when none is set. Errors
                // are swallowed.
                applyPromo(promoOf(Api.promo(Prefs.getLang() ?: Locale.getDefault().language, ver,
                    Prefs.getInstallId()).optJSONObject("promo")))
            }
        }.start()
    }

    fun ownJournalResult(actionKey: String, text: String, level: String) = Journal.setResult(actionKey, text, level)

    // ── BLE-сторож и геотрекер ───────────────────────────────────────────

    /** Следующий сигнал сторожа BLE-скана через минуту (неточный, переживает сон). */
    fun scheduleBleScanWatchdog() {
        val am = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The same request code and FLAG_UPDATE_CURRENT give the same PendingIntent each time, so
        // rescheduling replaces the pending alarm.
        val pi = PendingIntent.getBroadcast(this, 0,
            Intent(this, BleScanWatchdogReceiver::class.java).setAction("com.calvovik.app.BLE_SCAN_WATCHDOG"),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // Elapsed time keeps running through sleep, and the wakeup alarm may fire in idle mode, at
        // an inexact time.
        am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + WDG_PERIOD_MS, pi)
    }

    /** Геотрекер по текущему набору геозон; без зон он ничего не слушает. */
    fun ensureGeoTracker() {
        // Created once and reused. Each call reloads zones and location listeners.
        val g = geoTracker ?: GeoTracker(this).also { geoTracker = it }
        g.refresh()
    }
}
