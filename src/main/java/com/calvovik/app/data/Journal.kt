/*
 * Keeps an action journal persisted through Prefs and mirrored in AppState.journal. log persists
 * on the caller's thread and then posts an ordered insert to the main looper; setResult later
 * fills in the newest matching entry's result there and persists the change on a new thread.
 * loadFromPrefs replaces the list on the calling thread.
 */
package com.calvovik.app.data

import android.os.Handler
import android.os.Looper
import com.calvovik.app.host.HostService
import com.calvovik.app.store.Prefs

object Journal {

    fun loadFromPrefs() {
        val entries = Prefs.getJournalEntries()
        AppState.journal.clear()
        AppState.journal.addAll(entries)
    }

    /**
     * A ts of 0 or less means "stamp now"; logging and persisting failures are swallowed, so log
     * does not throw from them.
     */
    fun log(who: String, what: String, actionKey: String = "", ts: Long = 0L, result: String = "", level: String = "") {
        val entry = JournalEntry(ts = if (ts > 0L) ts else System.currentTimeMillis(), who = who, what = what, actionKey = actionKey, result = result, level = level)
        try { HostService.instance?.log("Journal: who=$who what=$what key=$actionKey ts=${entry.ts}") } catch (t: Throwable) {}
        try { Prefs.addJournalEntry(entry) } catch (t: Throwable) { try { HostService.instance?.log("Journal: addJournalEntry FAIL ${t.javaClass.simpleName}: ${t.message}") } catch (t2: Throwable) {} }
        // Вставка по времени; в памяти держим не больше 500 записей.
        Handler(Looper.getMainLooper()).post {
            // Finds the first entry newer than this one, e.g. timestamps [10, 30] and entry 20
            // give idx 1, so the list stays ascending and trimming removes the oldest.
            val idx = AppState.journal.indexOfFirst { it.ts > entry.ts }
            if (idx < 0) AppState.journal.add(entry) else AppState.journal.add(idx, entry)
            while (AppState.journal.size > 500) AppState.journal.removeAt(0)
        }
    }

    fun resolveWhat(e: JournalEntry): String {
        if (e.actionKey.isBlank()) return e.what
        val override = try { Prefs.getOverride(e.actionKey).first } catch (t: Throwable) { null }
        return override ?: e.what
    }

    fun setResult(actionKey: String, result: String, level: String, replace: Boolean = false,
                  onlyIf: ((JournalEntry) -> Boolean)? = null) {
        if (actionKey.isBlank() || result.isBlank()) return
        Handler(Looper.getMainLooper()).post {
            // Самая свежая запись с этим actionKey, прошедшая фильтр onlyIf.
            val now = System.currentTimeMillis(); var idx = -1
            for (i in AppState.journal.indices.reversed()) {
                val e = AppState.journal[i]
                if (e.actionKey == actionKey) { if (onlyIf == null || onlyIf(e)) { idx = i; break } }
            }
            if (idx < 0) return@post
            val old = AppState.journal[idx]
            if (!replace && old.result.isNotBlank()) return@post
            // Without replace the window is 2 minutes and an existing result blocks the update;
            // with replace it is 5 minutes, e.g. an entry from 3 minutes ago changes only when
            // replace is true.
            if (now - old.ts > if (replace) 300_000L else 120_000L) return@post
            val new = old.copy(result = result, level = level)
            AppState.journal[idx] = new
            Thread { try { Prefs.replaceJournalEntry(old, new) } catch (t: Throwable) {} }.start()
        }
    }

    fun clear() {
        try { Prefs.clearJournalEntries() } catch (t: Throwable) {}
        Handler(Looper.getMainLooper()).post { AppState.journal.clear() }
    }
}
