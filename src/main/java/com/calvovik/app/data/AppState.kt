package com.calvovik.app.data

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.calvovik.app.App
import com.calvovik.app.R
import com.calvovik.app.net.NetRoute
import com.calvovik.app.store.Prefs
import java.util.concurrent.ConcurrentHashMap

object AppState {
    /**
     * 21_600_000 ms is 6 hours.
     */
    const val HOLD_TTL_MS = 21_600_000L

    /** Состояние регистрации хоста. */
    val hostRegistered = mutableStateOf(false)

    val hostNumbers = mutableStateListOf<HostNumberInfo>()
    val hostKeys = mutableStateListOf<HostKeyInfo>()

    /** Состояния физических объектов. */
    val objectStates = mutableStateMapOf<String, ObjectState>()

    /** Плоский список онлайн-устройств (объединение из всех источников). */
    val onlineDevices = mutableStateOf<Set<Int>>(emptySet())
    /** Онлайн-устройства по источнику — чтобы не смешивать хост и гостей,
     *  где могут быть устройства с одним и тем же deviceId. */
    val onlineBySourceState = mutableStateOf<Map<String, Set<Int>>>(emptyMap())
    private val onlineBySource = mutableMapOf<String, Set<Int>>()

    // ============ UI-состояния ============
    val pendingConfirm = mutableStateOf<PendingConfirm?>(null)

    /** Флаг первого полного синка. */
    val initialSyncDone = mutableStateOf(false)

    /** Онлайн-статус соединения с сервером. */
    val serverConnected = mutableStateOf(true) // оптимистично считаем, что есть

    val netWaiting = mutableStateOf(false)

    /** Бан по сети. */
    val netBan = mutableStateOf<NetRoute.Decision?>(null)

    /** Показать офлайн-баннер. */
    val offlineNotice = mutableStateOf(false)

    val appLocked = mutableStateOf(false)

    /** 0 — пусто. */
    val restoreKeysFailed = mutableStateOf(0)

    /** Хост, чей прокси-адрес не отвечает. null — прокси жив. */
    val proxyBrokenHost = mutableStateOf<String?>(null)

    /** null — не предлагать. */
    val restoreOffer = mutableStateOf<String?>(null)

    val restoreReport = mutableStateOf<String?>(null)

    // ============ Guest ============
    val guests = mutableStateListOf<GuestState>()

    /** BLE-объекты, которыми управляем сами. */
    val bleObjects = mutableStateListOf<BleObject>()

    /** Кэш последнего advertisement nonce/адреса. */
    val bleAdvCache = ConcurrentHashMap<Int, BleAdvCache>()
    data class BleAdvCache(val nonce: ByteArray?, val address: String, val seenAt: Long)

    /** Ключ = deviceId. */
    val bleSleepByDid = mutableStateMapOf<Int, Int>()

    /** Последнее advertisement-инфо (батарея/флаги/прошивка/модель) по deviceId. */
    val bleInfoByDid = mutableStateMapOf<Int, BleAdvInfo>()
    data class BleAdvInfo(
        val batteryPercent: Int,
        val statusFlags: Int,
        val fwMajor: Int,
        val fwMinor: Int,
        val hwModel: Int,
        val updatedAt: Long
    )

    val guestBleAdvCache = ConcurrentHashMap<String, BleAdvCache>()

    /** BLE-объекты гостевых ключей. */
    val guestBleObjects = mutableStateListOf<GuestBleObject>()

    val workingMode = mutableStateOf(false)

    val appForeground = mutableStateOf(false)

    val geoEditingCount = mutableStateOf(0)

    val errorSnack = mutableStateOf<Int?>(null) // R.string id
    val infoSnack = mutableStateOf<Int?>(null)  // R.string id

    val passOnVersion = mutableStateOf(0)

    val activeDraftKeyId = mutableStateOf<Int?>(null)

    // ============ Inline statuses у кнопок ============
    /** Статус под каждой кнопкой по ключу действия. */
    val inlineStatuses = mutableStateMapOf<String, InlineStatus>()

    // ============ Geo ============
    val distances = mutableStateMapOf<String, Float?>()
    val wifiMatches = mutableStateMapOf<String, Pair<Int, Int>?>()
    /** По номеру — взведено ли автоматическое срабатывание. */
    val armedAuto = mutableStateMapOf<String, Boolean>()
    val rearmAt = mutableStateMapOf<String, Long>()

    /** По номеру — когда он последний раз был вне оранжевой зоны. */
    val lastOutOfOrangeAt = mutableStateMapOf<String, Long>()

    val geoMatched = mutableStateMapOf<String, Boolean>()

    val bleOutZoneStartedAt = ConcurrentHashMap<String, Long>()

    val serviceStartedAt = mutableStateOf(0L)

    val awaitNewEntry = mutableStateMapOf<String, Boolean>()

    /** Тик перерисовки. */
    val uiTick = mutableStateOf(0L)

    /** Версия override-картинок номеров. */
    val overridesVersion = mutableStateOf(0)

    // ============ WS-сообщения ============
    val incomingMessage = mutableStateOf<IncomingMessage?>(null)
    val messageStatus = mutableStateMapOf<Int, String>()

    val pendingGeoCall = mutableStateOf<PendingGeoCall?>(null)

    val keyJustAdded = mutableStateOf(false)
    val keyRejected = mutableStateOf<Int?>(null)
    val delegatedKeyPending = mutableStateOf(false)

    /** ---- Promo ---- */
    val promo = mutableStateOf<PromoData?>(null)

    // ============ Журнал событий хоста ============
    val journal = mutableStateListOf<JournalEntry>()

    // ============ Force update ============
    val forceUpdate = mutableStateOf<ForceUpdateInfo?>(null)

    /** Ключи с отметкой openOnly; значение — время отметки. */
    private val openOnlyKeys = ConcurrentHashMap<String, Long>() // id -> ts

    fun markOpenOnly(key: String) { openOnlyKeys[key] = System.currentTimeMillis() }

    /** Снять флаг и вернуть, был ли он (действует 15 с). */
    fun takeOpenOnly(key: String): Boolean {
        // The entry is removed even when it is older than 15 s, so a stale mark is consumed and
        // returns false.
        val ts = openOnlyKeys.remove(key) ?: return false
        return System.currentTimeMillis() - ts < 15_000
    }

    /**
     * Unlike takeOpenOnly, this leaves the mark in place, so it can be checked repeatedly within
     * the 15 s window.
     */
    fun isOpenOnly(key: String): Boolean {
        val ts = openOnlyKeys[key] ?: return false
        return System.currentTimeMillis() - ts < 15_000
    }

    // ============ Лимиты хоста ============
    val limitsByHost = mutableMapOf<String, Pair<Int, Int>>() // host -> (numbersMax, keysMax)

    /** null — ok. */
    val limitReachedMsg = mutableStateOf<String?>(null)

    // ============ Порядок действий ============
    val actionOrderVersion = mutableStateOf(0)

    val pendingWidgetFire = mutableStateOf<String?>(null)
    @Volatile var pendingWidgetFireAt: Long = 0L

    // ============ Claim ============
    val pendingClaimHost = mutableStateOf<String?>(null)
    val pendingClaimCode = mutableStateOf<String?>(null)

    // ============ Организации ============
    val pendingOrgCode = mutableStateOf<String?>(null)

    val pendingOrgName = mutableStateOf<String?>(null)

    val knownOrgs = mutableStateListOf<KnownOrg>()
    data class KnownOrg(
        val host: String = "keys.example",
        val id: Int,
        val name: String,
        val logo: String? = null,
        val domain: String? = null,
        val verified: Boolean = false,
    )

    val orgJustAdded = mutableStateOf<KnownOrg?>(null)

    val requestAddObject = mutableStateOf(false)
    val requestGrantOrg = mutableStateOf<Int?>(null)
    val requestGrantOrgHost = mutableStateOf<String?>(null)

    // ============ Очистка состояния ============
    fun clearAll() {
        hostNumbers.clear()
        hostKeys.clear()
        guests.clear()
        bleObjects.clear()
        guestBleObjects.clear()
        hostRegistered.value = false
        initialSyncDone.value = false
        // Uses the same monitor as the @Synchronized methods, which lock on this object, so
        // clearing cannot interleave with setOnlineDevices or updateOnlineDevice.
        // recomputeOnline posts the emptied sets after any refresh already posted, so a stale one
        // cannot bring old devices back.
        synchronized(this) { onlineBySource.clear(); recomputeOnline() }
        onlineBySourceState.value = emptyMap()
        onlineDevices.value = emptySet()
        pendingConfirm.value = null
        activeDraftKeyId.value = null
        // Setting the current time guarantees a changed value, so observers redraw after a clear.
        uiTick.value = System.currentTimeMillis()
    }

    /** Состояние Compose обновляем в главном потоке. */
    @Synchronized
    private fun recomputeOnline() {
        val union = mutableSetOf<Int>()
        for (s in onlineBySource.values) union += s
        val sourceCopy = HashMap(onlineBySource)
        // The union and the map copy are taken while still holding the lock, and only these
        // snapshots go to the main thread, so Compose state is only ever written there. The
        // shallow copy is enough because the sets stored in onlineBySource are always replaced,
        // never mutated in place.
        Handler(Looper.getMainLooper()).post {
            onlineDevices.value = union
            onlineBySourceState.value = sourceCopy
        }
    }

    @Synchronized
    fun setOnlineDevices(source: String, ids: Set<Int>) {
        onlineBySource[source] = ids
        recomputeOnline()
    }

    @Synchronized
    fun updateOnlineDevice(source: String, deviceId: Int, online: Boolean) {
        // Copies the stored set before changing it. The old set may already be held by a copy
        // posted to the main thread, and editing it in place would change that published state.
        val set = onlineBySource[source]?.toHashSet() ?: HashSet()
        if (online) set.add(deviceId) else set.remove(deviceId)
        onlineBySource[source] = set
        recomputeOnline()
    }

    /** Снимает удерживаемый (более часа) inline-статус: info — в конечной позиции,
     *  прочие — когда объект снова в движении. */
    fun releaseHeldMoving(actionKey: String, pos: ObjectPosition?) {
        val current = inlineStatuses[actionKey] ?: return
        // Only statuses that still have more than an hour to live count as held. A status set with
        // the default 3500 ms TTL is never released here and simply expires.
        if (current.expiresAtMs - System.currentTimeMillis() <= 3_600_000L) return
        val isTerminal = pos == ObjectPosition.OPEN || pos == ObjectPosition.CLOSED
        val isOpposite = pos == ObjectPosition.OPENING || pos == ObjectPosition.CLOSING
        // && binds tighter than ||. Info statuses are released in OPEN or CLOSED, other levels in
        // OPENING or CLOSING, and a null position releases nothing.
        if (current.level == "info" && isTerminal || current.level != "info" && isOpposite) {
            inlineStatuses.remove(actionKey)
        }
    }

    fun setInlineStatus(actionKey: String, text: String, level: String, ttlMs: Long = 3500L) {
        inlineStatuses[actionKey] = InlineStatus(text, level, System.currentTimeMillis() + ttlMs)
    }

    /**
     * Hosts without reported limits default to 10 numbers and 10 keys.
     */
    fun maxNumbersOn(host: String): Int = limitsByHost[host]?.first ?: 10
    fun maxKeysOn(host: String): Int = limitsByHost[host]?.second ?: 10
    fun numbersOn(host: String): Int = hostNumbers.count { it.host == host }
    fun keysOn(host: String): Int = hostKeys.count { it.host == host }

    /** Список действий: хост, BLE, гостевые BLE и гости — в сохранённом порядке. */
    fun computeActions(): List<Action> {
        // Reading the value without using it records a snapshot read, so a composable calling this
        // recomputes when actionOrderVersion is bumped.
        actionOrderVersion.value
        val current = onlineDevices.value
        val currentBySource = onlineBySourceState.value
        val out = mutableListOf<Action>()
        // Хост
        for (n in hostNumbers) {
            val state = if (n.type == "device" && n.deviceId != null) {
                val key = "host:${n.host}"
                // Online sets are keyed "host:<host>" here and "guest:<localId>" for guests.
                // Callers of setOnlineDevices must use the same format, or device numbers show as
                // OFFLINE.
                val hostOnline = currentBySource[key] ?: emptySet()
                if (n.deviceId in hostOnline) ActionState.READY else ActionState.OFFLINE
            } else ActionState.READY
            out.add(
                Action(
                    key = "h${n.id}",
                    name = n.label,
                    phone = n.phone,
                    source = ActionSource.HOST_OWN,
                    hostOrName = App.ctx.getString(R.string.source_mine),
                    state = state,
                    numberId = n.id,
                    numberType = n.type
                )
            )
        }
        val now = System.currentTimeMillis()
        // BLE-объекты: онлайн, если advertisement был не позже 10 с назад
        for (b in bleObjects) {
            // lastSeenAt of 0 means never seen. For example, a last advertisement 9 s ago counts
            // as READY, and one 10 s ago counts as OFFLINE.
            val bleOnline = b.lastSeenAt > 0 && now - b.lastSeenAt < 10_000
            out.add(
                Action(
                    key = "b${b.id}",
                    name = b.label,
                    phone = null,
                    source = ActionSource.HOST_OWN,
                    hostOrName = App.ctx.getString(R.string.source_mine),
                    state = if (bleOnline) ActionState.READY else ActionState.OFFLINE,
                    numberId = b.id,
                    numberType = "ble",
                )
            )
        }
        // Гостевые BLE-объекты: ещё и с учётом срока действия ключа
        for (gb in guestBleObjects) {
            val parent = guests.firstOrNull { it.localId == gb.localKeyId }
            val advOnline = gb.lastSeenAt > 0 && now - gb.lastSeenAt < 10_000
            // validUntilSec is in seconds and 0 means no expiry. An expired key shows OFFLINE even
            // while its advertisement is fresh.
            val exp = gb.validUntilSec > 0 && System.currentTimeMillis() / 1000 > gb.validUntilSec
            out.add(
                Action(
                    key = "gb${gb.localKeyId}b${gb.bleId}",
                    name = gb.label,
                    phone = null,
                    source = ActionSource.GUEST,
                    hostOrName = parent?.hostLabel ?: "",
                    state = if (!advOnline || exp) ActionState.OFFLINE else ActionState.READY,
                    numberId = gb.bleId,
                    numberType = "ble",
                    guestLocalKeyId = gb.localKeyId,
                )
            )
        }
        // Гости
        for (g in guests) {
            for (n in g.numbers) {
                // Скрытые локально номера пропускаем
                if (Prefs.isIncomingObjectHidden(g.localId, n.id)) continue
                val state = if (n.type == "device" && n.deviceId != null) {
                    val guestKey = "guest:${g.localId}"
                    val guestOnline = currentBySource[guestKey] ?: emptySet()
                    if (n.deviceId in guestOnline) ActionState.READY else ActionState.OFFLINE
                } else g.state
                out.add(
                    Action(
                        key = "g${g.localId}n${n.id}",
                        name = n.label,
                        phone = null,
                        source = ActionSource.GUEST,
                        hostOrName = g.hostLabel,
                        state = state,
                        numberId = n.id,
                        numberType = n.type,
                        guestLocalKeyId = g.localId,
                        lastSeenAt = g.hostLastSeen,
                    )
                )
            }
        }
        // Сортировка по сохранённому порядку
        val order = Prefs.getActionOrder()
        val byKey = out.associateBy { it.key }
        // Keys in the saved order that no longer match any action are dropped silently.
        val sorted = order.mapNotNull { byKey[it] }.toMutableList()
        // Новые, которых ещё нет в порядке, — в конец
        val orderSet = sorted.map { it.key }.toSet()
        // Actions missing from the saved order are appended in build order: host numbers, BLE,
        // guest BLE, then guests.
        sorted.addAll(out.filter { it.key !in orderSet })
        return sorted
    }

    /** Нужен ли сервер: есть ключи, гости, выданные ключи или номера, работающие через сервер. */
    fun needsServer(): Boolean = hostKeys.isNotEmpty() || guests.isNotEmpty() || guestBleObjects.isNotEmpty() || Prefs.hasIssuedKeys || hostNumbers.any { it.webhookMode == "server" || it.type == "device" }

    /** Добавить/обновить гостя. */
    fun upsertGuest(g: GuestState) {
        val idx = guests.indexOfFirst { it.localId == g.localId }
        // Replacing at the same index keeps the guest's position in the list and in the action
        // list built from it.
        if (idx >= 0) guests[idx] = g else guests.add(g)
    }

    /** Удалить гостя. */
    fun removeGuest(localId: Int) {
        val idx = guests.indexOfFirst { it.localId == localId }
        if (idx >= 0) guests.removeAt(idx)
        guestBleObjects.removeAll { it.localKeyId == localId }
        // Clears this guest's online source so its devices leave the union in onlineDevices.
        setOnlineDevices("guest:$localId", emptySet())
    }
}
