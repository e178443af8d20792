/*
 * Lists the delegate children of a user key on a host and sends a vouch signature for each
 * unvouched child whose pass_mac matches one recomputed from the stored link secret of its group.
 * Any failure for one child is logged and the loop moves to the next.
 */
package com.calvovik.app.store

import com.calvovik.app.host.HostService
import com.calvovik.app.net.Api

// Поручительство за дочерние гостевые ключи: за каждый ещё не подтверждённый
// ключ, чей pass_mac сходится с секретом ссылки, отправляется подпись.
object PassVouch {
    private fun log(s: String) {
        HostService.instance?.log("поручительство: $s")
    }

    fun run(userKey: String, host: String) {
        val fp = Prefs.fpForKey(userKey)
        // A failed list request, or a response without a children array, ends the run without a
        // log entry.
        val resp = runCatching { Api.keyDelegateList(userKey, fp, host) }.getOrNull() ?: return
        val children = resp.optJSONArray("children") ?: return
        for (i in 0 until children.length()) {
            val c = children.getJSONObject(i)
            if (c.optInt("vouched") == 1) continue
            val gid = c.optInt("id")
            val grp = c.optString("grp")
            val signPub = c.optString("sign_pub")
            val guestPub = c.optString("guest_pub")
            val passMac = c.optString("pass_mac")
            // A missing id reads as 0 and missing strings as empty, so incomplete children are
            // skipped.
            if (gid <= 0 || signPub.isBlank() || guestPub.isBlank() || passMac.isBlank()) continue
            // Подпись ставится только если pass_mac сходится с секретом ссылки.
            val wk = Prefs.getPassedWk(grp)
            if (wk == null) {
                log("ключ $gid: секрета ссылки нет")
                continue
            }
            if (GuestSign.passMac(wk, grp, signPub, guestPub) != passMac) {
                log("ключ $gid: подтверждение не сошлось — не ручаюсь")
                continue
            }
            val sig = GuestSign.signVouch(userKey, host, gid, signPub, guestPub)
            runCatching {
                // A failed send is only logged, so a later run retries that still-unvouched child.
                Api.keyDelegateVouch(userKey, fp, gid, sig, signPub, guestPub, host)
            }.onSuccess { log("ключ $gid: поручился") }
                .onFailure { log("ключ $gid: не отправлено, ${it.javaClass.simpleName}") }
        }
    }
}
