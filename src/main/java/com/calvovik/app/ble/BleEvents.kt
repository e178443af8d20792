package com.calvovik.app.ble

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.calvovik.app.R
import com.calvovik.app.data.AppState
import com.calvovik.app.data.Journal
import com.calvovik.app.data.JournalEntry
import com.calvovik.app.data.ObjectPosition
import com.calvovik.app.host.HostService
import com.calvovik.app.store.Prefs
import com.calvovik.app.util.SoundPlayer
import java.util.concurrent.ConcurrentHashMap

object BleEvents {
    private class Press(
        val cardKey: String, val journalKey: String, val wantOpen: Boolean,
        val seq0: Int, val at: Long,
        val guest: Pair<Int, Int>?, val label: String
    ) { @Volatile var sawMoving = false }

    private class Shown(val cardKey: String, val text: String, val wasOpen: Boolean)

    private const val PRESS_WAIT_MS = 5L * 60 * 1000

    private val presses = ConcurrentHashMap<String, Press>()
    // Последние «не сработало» строки — чтобы при приходе актуального байта
    // вернуть карточку в обычный вид.
    private val failShown = ConcurrentHashMap<String, Shown>()

    // Байт состояния: бит 0 — открыто, биты 1..3 — счётчик seq,
    // биты 4..5 — тип события, 0x40 — движение, 0x80 — нет данных.
    fun seqOf(bits: Int) = (bits shr 1) and 0x07
    fun typeOf(bits: Int) = (bits shr 4) and 0x03
    fun stateOf(bits: Int): String = when {
        (bits and 0x80) != 0 -> "none"
        (bits and 0x40) != 0 -> if ((bits and 1) != 0) "opening" else "closing"
        (bits and 1) != 0 -> "open"
        else -> "closed"
    }
    fun positionOf(bits: Int): ObjectPosition =
        ObjectPosition.parse(stateOf(bits)) ?: ObjectPosition.UNKNOWN

    // Запись события объекта в журнал владельца. Дедуп — по счётчику seq.
    @Synchronized
    fun logForOwner(ctx: Context, objId: Int, label: String, seq: Int, type: Int, state: String,
                    heardHere: Boolean, ts: Long = 0L) {
        val lastSeq = Prefs.getBleEventSeq(objId)
        if (lastSeq == seq) return
        // Не услышанные здесь события не старше последнего учтённого пропускаем.
        val eventTs = if (ts > 0) ts else System.currentTimeMillis()
        // Unheard events that are not newer are dropped before seq is saved, so an older relayed
        // event never moves the baseline back.
        if (!heardHere && eventTs <= Prefs.getBleEventTs(objId)) return
        Prefs.setBleEventSeq(objId, seq)
        Prefs.setBleEventTs(objId, eventTs)
        // Первый услышанный здесь байт — состояние, а не событие.
        if (heardHere && lastSeq < 0) return
        // Число событий, произошедших, пока владелец не слышал привода: разница
        // счётчика seq (± циклом по модулю 8).
        val missed = if (lastSeq < 0) 0 else ((seq - lastSeq) and 0x07) - 1
        val failed = type == 0
        val whoRes = when (type) {
            0 -> R.string.journal_who_limit
            1 -> R.string.journal_who_button
            2 -> R.string.journal_who_limit
            else -> R.string.journal_who_auto
        }
        val who = ctx.getString(whoRes)
        var detail = when {
            failed && state == "open" -> ctx.getString(BleTexts.NOT_CLOSED)
            failed -> ctx.getString(BleTexts.NOT_OPENED)
            state == "closed" -> ctx.getString(BleTexts.CLOSED)
            state == "opening" -> ctx.getString(BleTexts.OPENING)
            state == "closing" -> ctx.getString(BleTexts.CLOSING)
            else -> ctx.getString(BleTexts.OPENED)
        }

        // Неудачный запуск — итог движения, а не новое событие.
        if (failed && finishMovingRow(ctx, "b$objId", detail)) return
        if (missed > 0) detail += " · " + ctx.getString(R.string.journal_more_events, missed)
        val level = if (failed) "danger" else "success"
        Journal.log(who, label, "b$objId", ts, detail, level)
        if (failed) {
            Handler(Looper.getMainLooper()).post {
                AppState.setInlineStatus("b$objId", detail, "danger", 30_000L)
            }
            // Same "o:<id>" key format as onBits, so a later valid byte can clear this status.
            failShown["o:$objId"] = Shown("b$objId", detail, state == "open")
            SoundPlayer.playEvent(ctx, "error")
        }
    }

    // Если последняя запись объекта — недавнее «Открывается»/«Закрывается»,
    // заменяем её итог на ошибку вместо новой строки.
    private fun finishMovingRow(ctx: Context, actionKey: String, result: String): Boolean {
        val moving = setOf(ctx.getString(BleTexts.OPENING), ctx.getString(BleTexts.CLOSING))
        // Works on a copy of the journal, so concurrent changes do not affect the search.
        val entry: JournalEntry = AppState.journal.toList().lastOrNull { it.actionKey == actionKey } ?: return false
        // 300_000 ms is the same 5-minute window as PRESS_WAIT_MS.
        if (entry.result in moving && System.currentTimeMillis() - entry.ts <= 300_000L) {
            Journal.setResult(actionKey, result, "danger", true)
            return true
        }
        return false
    }

    // Запоминает нажатие и текущий seq, чтобы onBits мог определить его итог.
    fun startPress(key: String, cardKey: String, journalKey: String, wantOpen: Boolean,
                   guest: Pair<Int, Int>? = null, label: String = "") {
        val seq0 = if (guest != null) Prefs.getGuestBleEventSeq(guest.first, guest.second)
        else Prefs.getBleEventSeq(key.removePrefix("o:").toIntOrNull() ?: 0)
        presses[key] = Press(cardKey, journalKey, wantOpen, seq0, System.currentTimeMillis(), guest, label)
    }

    // Итог нажатия по байту состояния объекта. UI-часть уезжает в main.
    fun onBits(ctx: Context, key: String, bits: Int) {
        // (0) Если пришёл валидный байт — снимаем красный статус про ошибку.
        //     Условия: байт валиден, и объект либо движется, либо его состояние
        //     не совпало с тем, про которое мы ругались.
        failShown[key]?.let { shown ->
            val valid = (bits and 0x80) == 0
            val movingNow = (bits and 0x40) != 0
            val openNow = (bits and 1) != 0
            // Cleared once the object moves or reports a different position. The main-thread
            // removal checks the text, so a newer status on that card is kept.
            if (valid && (movingNow || openNow != shown.wasOpen)) {
                failShown.remove(key)
                Handler(Looper.getMainLooper()).post {
                    AppState.inlineStatuses[shown.cardKey]?.takeIf { it.text == shown.text }?.let {
                        AppState.inlineStatuses.remove(shown.cardKey)
                    }
                }
            }
        }
        val p = presses[key] ?: return
        // A press older than PRESS_WAIT_MS (300000 ms, 5 minutes) is dropped without a result.
        if (System.currentTimeMillis() - p.at > PRESS_WAIT_MS) { presses.remove(key); return }
        // A no-data byte (0x80) leaves the press waiting.
        if ((bits and 0x80) != 0) return
        val moving = (bits and 0x40) != 0
        val open = (bits and 1) != 0
        if (moving) {
            // Movement in the wanted direction only marks sawMoving. The result comes from the
            // next stopped byte.
            if (open != p.wantOpen) {
                // Объект движется не туда, куда жали — ожидание снимаем сразу
                // и убираем информационный статус.
                presses.remove(key)
                Handler(Looper.getMainLooper()).post {
                    AppState.inlineStatuses[p.cardKey]?.takeIf { it.level == "info" }?.let {
                        AppState.inlineStatuses.remove(p.cardKey)
                    }
                }
                return
            }
            p.sawMoving = true
            return
        }
        // Новое событие типа 0 (неудача) после нашей команды — ошибка.
        // Иначе успех, если объект стоит там, куда жали; ошибка, если после
        // движения он остановился в другом положении.
        val failEvent = typeOf(bits) == 0 && seqOf(bits) != p.seq0 && (p.seq0 >= 0 || p.sawMoving)
        val success = !failEvent && open == p.wantOpen
        val wrongEnd = failEvent || (p.sawMoving && open != p.wantOpen)
        if (success || wrongEnd) {
            presses.remove(key)
            val resId = if (success) if (open) BleTexts.OPENED else BleTexts.CLOSED
                        else if (p.wantOpen) BleTexts.NOT_OPENED else BleTexts.NOT_CLOSED
            val result = ctx.getString(resId)
            if (!success) failShown[key] = Shown(p.cardKey, result, open)
            Handler(Looper.getMainLooper()).post {
                AppState.setInlineStatus(p.cardKey, result, if (success) "success" else "error",
                    if (success) 4000L else AppState.HOLD_TTL_MS)
            }
            Journal.setResult(p.journalKey, result, if (success) "success" else "danger", true)
            if (success) BleSound.playSuccess(ctx) else BleSound.playError(ctx)
            // Успешное нажатие гостевым ключом — сообщаем хосту итог.
            if (success) p.guest?.let { (localKeyId, bleId) ->
                Prefs.addPendingBleFireEvent(
                    Prefs.PendingBleFireEvent(System.currentTimeMillis(), localKeyId, bleId,
                        if (open) "done:open" else "done:closed", p.label))
                HostService.instance?.flushPendingBleFireEvents()
            }
        }
    }

    // Событие объекта, прочитанное гостевым ключом, пересылается хосту.
    fun forwardFromGuest(localKeyId: Int, bleId: Int, label: String, bits: Int) {
        val seq = seqOf(bits)
        val prev = Prefs.getGuestBleEventSeq(localKeyId, bleId)
        if (prev == seq) return
        Prefs.setGuestBleEventSeq(localKeyId, bleId, seq)
        val type = typeOf(bits)
        // Seq is saved first, so the next read is compared against this byte.
        if (prev < 0) return // первый прочитанный байт — состояние, не событие
        Prefs.addPendingBleFireEvent(Prefs.PendingBleFireEvent(
            System.currentTimeMillis(), localKeyId, bleId, "ev:$type:${stateOf(bits)}:$seq", label))
        HostService.instance?.flushPendingBleFireEvents()
    }
}
