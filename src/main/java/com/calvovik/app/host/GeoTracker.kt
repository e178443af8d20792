package com.calvovik.app.host

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import com.calvovik.app.R
import com.calvovik.app.data.AppState
import com.calvovik.app.data.Journal
import com.calvovik.app.data.PendingGeoCall
import com.calvovik.app.store.Prefs
import com.calvovik.app.util.SoundPlayer
import org.json.JSONObject

/**
 * Геозоны: по каждой позиции пишет расстояния (AppState.distances) и попадание в зону
 * (AppState.geoMatched), отметку выезда (lastOutOfOrangeAt). Въезд в зону своего номера или
 * номера гостя после выезда взводит звонок с обратным отсчётом (AppState.pendingGeoCall):
 * по истечении отсчёта или по подтверждению звонок уходит, отмена его снимает.
 * A route-mode object's zone is its gate (gate radius), and an arrival counts only when the last
 * positions before it lay within the gate radius of one of its routes.
 */
class GeoTracker(private val svc: HostService) : LocationListener {
    private val lm = svc.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val handler = Handler(Looper.getMainLooper())
    private var zones: Map<String, JSONObject> = emptyMap()
    private var routes: Map<String, Prefs.GuestTemplate> = emptyMap()
    private val recent = ArrayDeque<Location>()

    // Зона взводится, только когда позиция была вне её; первый замер внутри не звонит.
    private val armed = HashMap<String, Boolean>()
    private var pending: Pair<String, JSONObject>? = null
    private val fireToken = Any()

    fun refresh() {
        zones = Prefs.allActiveGeos()
        routes = zones.keys.filter(::isNumberKey)
            .mapNotNull { k -> template(k)?.takeIf { it.geoMode == "route" && it.corridors.isNotEmpty() }?.let { k to it } }.toMap()
        runCatching { lm.removeUpdates(this) }
        if (zones.isEmpty()) return
        for (p in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            try { lm.requestLocationUpdates(p, 10_000L, 10f, this, Looper.getMainLooper()) }
            catch (e: Exception) { svc.log("geo: $p недоступен: ${e.javaClass.simpleName}") }
        }
    }

    fun stop() {
        runCatching { lm.removeUpdates(this) }
        cancelPending()
    }

    override fun onLocationChanged(loc: Location) {
        val now = System.currentTimeMillis()
        for ((key, z) in zones) {
            val d = FloatArray(1)
            Location.distanceBetween(loc.latitude, loc.longitude, z.optDouble("lat"), z.optDouble("lon"), d)
            AppState.distances[key] = d[0]
            val route = routes[key]
            val gate = route?.let { it.gateRadiusM ?: 20 }
            val inside = d[0] <= (gate ?: z.optInt("radius", 30))
            AppState.geoMatched[key] = inside
            if (!inside) {
                AppState.lastOutOfOrangeAt[key] = now
                armed[key] = true
                continue
            }
            if (armed[key] != true) continue
            armed[key] = false
            if (route != null && gate != null && route.corridors.none { line -> recent.all { distanceToLine(it, line) <= gate } }) {
                svc.log("geo $key: въезд не по маршруту"); continue
            }
            // Автозвонок — только для номеров (свои h…, гостевые g…n…); BLE открывает сканер.
            if (!isNumberKey(key)) continue
            val tpl = template(key) ?: continue
            if (tpl.combineMode == "all" && !AutoCombine.matched(tpl, key, null)) {
                svc.log("geo $key в зоне, но comb=all не готов"); continue
            }
            if (tpl.authEnabled || tpl.confirmEnabled || tpl.requireConfirmation == true) {
                svc.log("geo $key в зоне: нужен код/подтверждение — только вручную"); continue
            }
            startCountdown(key, z)
        }
        recent.addLast(loc)
        if (recent.size > ROUTE_POSITIONS) recent.removeFirst()
    }

    // Metres from p to the route's line, on a flat projection around p (a route is a few km at most).
    private fun distanceToLine(p: Location, line: List<Prefs.GeoPoint>): Double {
        val k = Math.cos(Math.toRadians(p.latitude))
        fun xy(g: Prefs.GeoPoint) = (g.lon - p.longitude) * k * 111_320.0 to (g.lat - p.latitude) * 111_320.0
        return line.zipWithNext().minOf { (a, b) ->
            val (ax, ay) = xy(a)
            val (bx, by) = xy(b)
            val dx = bx - ax; val dy = by - ay
            val t = if (dx == 0.0 && dy == 0.0) 0.0 else ((-ax * dx - ay * dy) / (dx * dx + dy * dy)).coerceIn(0.0, 1.0)
            Math.hypot(ax + t * dx, ay + t * dy)
        }
    }

    private fun isNumberKey(key: String) = key.startsWith("h") || Regex("g\\d+n\\d+").matches(key)

    private fun template(key: String): Prefs.GuestTemplate? =
        if (key.startsWith("h")) Prefs.getGuestTemplate("", 0, key.drop(1).toInt())
        else Prefs.getIncomingTemplate(key.drop(1).substringBefore('n').toInt(), key.substringAfter('n').toInt())

    // Wi-Fi и время номеров (AutoCombine, на каждой проверке Wi-Fi службы): когда правила начинают
    // выполняться, взводится тот же отсчёт, что и при въезде; гео и comb=all с гео остаются за зонами.
    private val held = HashMap<String, Boolean>()

    fun checkRules() {
        val nums = AppState.hostNumbers.filter { it.phone.isNotBlank() }.map { "h${it.id}" to JSONObject().put("phone", it.phone).put("label", it.label) } +
            AppState.guests.flatMap { g -> g.numbers.map { "g${g.localId}n${it.id}" to JSONObject().put("label", it.label) } }
        for ((key, z) in nums) {
            val tpl = template(key)?.takeIf { (it.wifiEnabled || it.timeEnabled) && !(it.geoEnabled && it.combineMode == "all") } ?: continue
            val matchedNow = AutoCombine.matched(tpl.copy(geoEnabled = false), key, null)
            if (matchedNow && held[key] != true && !tpl.authEnabled && !tpl.confirmEnabled && tpl.requireConfirmation != true) startCountdown(key, z)
            held[key] = matchedNow
        }
    }

    private fun startCountdown(key: String, z: JSONObject) {
        cancelPending()
        pending = key to z
        AppState.pendingGeoCall.value = PendingGeoCall(key, z.optString("label"), System.currentTimeMillis() + COUNTDOWN_MS)
        SoundPlayer.playEvent(svc, "geo")
        handler.postDelayed({ confirmPending() }, fireToken, COUNTDOWN_MS)
    }

    fun cancelPending() {
        handler.removeCallbacksAndMessages(fireToken)
        pending = null
        AppState.pendingGeoCall.value = null
    }

    /** Звонок по ожидающей геозоне сразу, не дожидаясь конца отсчёта. */
    fun confirmPending() {
        val (key, z) = pending ?: return
        cancelPending()
        val label = z.optString("label")
        if (key.startsWith("h")) {
            val id = key.drop(1).toInt()
            if (Calls.place(svc, z.optString("phone"), svc.hangupFor(id)))
                Journal.log(svc.getString(R.string.journal_who_geo), label, key)
        } else {
            svc.guestConn(key.drop(1).substringBefore('n').toInt())?.sendCall(key.substringAfter('n').toInt())
            Journal.log(svc.getString(R.string.journal_who_geo), label, key)
        }
    }

    companion object {
        private const val COUNTDOWN_MS = 10_000L
        // Positions before an arrival that must lie along the route.
        private const val ROUTE_POSITIONS = 3
    }
}
