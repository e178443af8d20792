/*
 * Pulls guests' pass history from their host and adds entries not yet seen to the journal. pull
 * walks the guests and calls pullKey for each. pullKey queries the API with the guest's key and
 * fingerprint and hands any response to import_. import_ keeps only new ids and logs them oldest
 * first.
 */
package com.calvovik.app.data

import android.content.Context
import com.calvovik.app.R
import com.calvovik.app.host.HostService
import com.calvovik.app.net.Api
import com.calvovik.app.store.Prefs
import org.json.JSONObject

/** Импорт журнала проходов по входящим ключам гостей. */
object PassJournal {

    /**
     * Запрашивает `keyDelegateList` для ключа гостя с данным localId и импортирует
     * новые записи. Сбой запроса не фатален — пишется только в лог.
     */
    @Synchronized
    fun pullKey(ctx: Context, localId: Int, why: String) {
        // Guests with zero or negative incoming depth are never queried.
        if (Prefs.getIncomingDepth(localId) <= 0) return
        val key = Prefs.guestKeys.firstOrNull { it.localId == localId } ?: return
        val resp = runCatching {
            // Any exception becomes null, so one failing host does not stop pull.
            Api.keyDelegateList(key.key, Prefs.fpForKey(key.key), key.host)
        }.getOrNull()
        val journal = resp?.optJSONArray("journal")
        if (resp != null) import_(ctx, localId, key.host, resp)
        // -1 means the response had no journal array.
        log("pass-journal[$localId] $why ${key.host}: ${
            if (resp == null) "нет ответа"
            else "пришло ${journal?.length() ?: -1}, err=${resp.optString("error").ifBlank { "-" }}"
        }")
    }

    /** Запрашивает журнал по всем гостям. */
    fun pull(ctx: Context, why: String) {
        // Iterates over a copy, and the synchronized pullKey runs one guest at a time.
        for (gs in AppState.guests.toList()) pullKey(ctx, gs.localId, why)
    }

    fun import_(ctx: Context, localId: Int, host: String, r: JSONObject) {
        val journal = r.optJSONArray("journal") ?: return
        if (journal.length() == 0) return
        val entries = (0 until journal.length()).map { journal.getJSONObject(it) }
        // Prefs отбирает id, которые ещё не импортировались для этого хоста.
        val fresh = Prefs.passJournalNew(host, entries.map { it.optInt("id") })
        log("pass-journal[$localId] новых ${fresh.size}")
        if (fresh.isEmpty()) return
        val guest = AppState.guests.firstOrNull { it.localId == localId }
        // Numbers without a label are shown as "#n".
        val objName = guest?.numbers?.associate { it.id to it.label } ?: emptyMap()
        entries.sortedBy { it.optLong("ts") }
            .filter { it.optInt("id") in fresh }
            .forEach { e ->
                val n = e.optInt("number_id")
                val name = Prefs.getPassedName(e.optString("grp"))
                    ?: ctx.getString(R.string.guests_key_delegated)
                // For localId 2 and number 5 the action key is "g2n5", and a ts of 1700 becomes
                // 1700000.
                Journal.log(
                    ctx.getString(R.string.journal_who_guest, name),
                    objName[n] ?: "#$n",
                    "g${localId}n$n",
                    e.optLong("ts") * 1000
                )
            }
    }

    private fun log(s: String) {
        // Failures and a missing service are ignored.
        try { HostService.getInstance()?.log(s) } catch (_: Throwable) {}
    }
}
