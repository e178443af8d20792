package com.calvovik.app.host

import com.calvovik.app.data.AppState
import com.calvovik.app.store.Prefs
import java.util.ArrayList
import java.util.Calendar

// Единое вычисление сработки автоматики: учитываются включённые признаки (геозона, Wi‑Fi,
// время, BLE) и режим объединения («all» — все признаки, иначе — хотя бы один).
object AutoCombine {
    // Окно «момента»: 3 мин от времени старта записи.
    private const val MOMENT_WINDOW_SEC = 3 * 60L

    // Окно «недавно выезжал»: отметка выезда считается свежей 5 мин.
    private const val OUTSIDE_RECENT_MS = 5 * 60_000L

    // Отметка о выезде считается свежей только если она после последнего старта сервиса
    // (AppState.serviceStartedAt) и не старше OUTSIDE_RECENT_MS.
    fun outsideEntry(key: String): Boolean {
        val last = AppState.lastOutOfOrangeAt[key] ?: 0L
        // A stamp at or before the service start, or the 0 default when no stamp exists, counts as
        // stale, so an exit recorded before the current service run never fires.
        if (last <= AppState.serviceStartedAt.value) return false
        // Example: a stamp 4 min old is fresh; one 5 min old or older is not.
        return System.currentTimeMillis() - last < OUTSIDE_RECENT_MS
    }

    // geo=route — не готово; иначе нужны совпадение геозоны и свежая отметка выезда.
    fun geoReady(tpl: Prefs.GuestTemplate, key: String): Boolean =
        if (tpl.geoMode == "route") false
        else (AppState.geoMatched[key] == true && outsideEntry(key))

    // Wi‑Fi готов, если совпавших сетей не меньше требуемого числа.
    fun wifiReady(key: String): Boolean {
        // The entry holds (matched, needed). A missing key means not ready, and needed = 0 is
        // ready whenever an entry exists.
        val (matched, need) = AppState.wifiMatches[key] ?: return false
        return matched >= need
    }

    // dow0: 0=Пн..6=Вс; weekdays хранятся в нумерации Calendar (1=Вс..7=Сб).
    // Пустой список — любой день.
    fun dayIn(e: Prefs.TimeEntry, dow0: Int): Boolean =
        e.weekdays.isEmpty() || e.weekdays.contains(
            if (dow0 == 6) 1 else dow0 + 2
        )

    // Секунд до конца окна from..to с учётом перехода через полночь.
    // null — момент nowSec вне окна.
    fun secondsLeftInWindow(
        e: Prefs.TimeEntry, dow0: Int, nowSec: Long
    ): Long? {
        val from = e.fromMin * 60L
        val to = e.toMin * 60L
        // A zero-length window never matches here; timeReady treats from == to as a 3-minute
        // moment instead.
        if (to == from) return null
        // Overnight example 22:00–06:00: at 23:00 on a listed day it returns 86400 - 82800 + 21600
        // = 25200 s. At 02:00 the previous weekday must be listed, and it returns 14400 s.
        if (to > from) {
            return if (dayIn(e, dow0) && nowSec in from until to) to - nowSec else null
        }
        // Flipped — ночной интервал через полночь.
        if (dayIn(e, dow0) && nowSec >= from) return 86400L - nowSec + to
        if (dayIn(e, (dow0 + 6) % 7) && nowSec < to) return to - nowSec
        return null
    }

    // Время: «all» — попадание в окно from..to (при from == to — 3 мин от старта);
    // иначе — 3 мин от времени старта записи.
    fun timeReady(tpl: Prefs.GuestTemplate): Boolean {
        if (!tpl.timeEnabled || tpl.timeEntries.isEmpty()) return false
        val cal = Calendar.getInstance()
        // DAY_OF_WEEK runs 1=Sun..7=Sat; (d + 5) % 7 maps Mon (2) to 0 and Sun (1) to 6.
        val dow0 = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7
        val nowSec = ((cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)) * 60 +
                cal.get(Calendar.SECOND)).toLong()
        if (tpl.combineMode == "all") {
            for (e in tpl.timeEntries) {
                val ready = if (e.fromMin == e.toMin)
                    // Example: fromMin = 480 gives true from 08:00:00 to 08:02:59 on a listed day.
                    dayIn(e, dow0) && nowSec in e.fromMin * 60L until (e.fromMin + 3) * 60L
                else secondsLeftInWindow(e, dow0, nowSec) != null
                if (ready) return true
            }
            return false
        }
        // Outside "all" mode, toMin is ignored; only the 3-minute moment after fromMin counts.
        for (e in tpl.timeEntries) {
            if (!dayIn(e, dow0)) continue
            val from = e.fromMin * 60L
            val end = e.fromMin * 60L + MOMENT_WINDOW_SEC
            if (nowSec in from until end) return true
        }
        return false
    }

    // Сработка шаблона: без включённых признаков — false.
    fun matched(tpl: Prefs.GuestTemplate, key: String, bleReady: Boolean?): Boolean {
        // One slot per feature: geo, Wi-Fi, time, BLE.
        val active = ArrayList<Boolean>(4)
        // geo=route в набор признаков не входит.
        if (tpl.geoEnabled && tpl.geoMode != "route") active.add(geoReady(tpl, key))
        if (tpl.wifiEnabled) active.add(wifiReady(key))
        if (tpl.timeEnabled && tpl.timeEntries.isNotEmpty()) active.add(timeReady(tpl))
        // BLE учитывается, только если состояние BLE известно.
        if (tpl.bleEnabled && bleReady != null) active.add(bleReady)
        if (active.isEmpty()) return false
        // Example: geo true and Wi-Fi false give false in "all" mode and true otherwise.
        return if (tpl.combineMode == "all") active.all { it } else active.any { it }
    }
}
