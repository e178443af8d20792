package com.calvovik.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.calvovik.app.net.Api
import com.calvovik.app.store.Prefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Revoke server-side for every distinct source of the key's parts, then hop
 * back to Main to reload. Sources that are no longer known are skipped; any
 * failed or erroring revoke makes the result not ok.
 */
internal class PassOnRevokeCheck(
    private val k: PassedKey,
    private val sources: List<PassSource>,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val passed: MutableState<List<PassedKey>?>,
    private val allow: MutableState<Map<Int, Map<Int, PassAllow>>?>,
) {
    suspend operator fun invoke() {
        // Each distinct source id is revoked once. all() stops at the first false, so sources
        // after a failure are not tried, and unknown ids count as success.
        val ok = k.parts.map { it.src }.distinct().all { sid ->
            val s = sources.firstOrNull { it.localId == sid }
                ?: return@all true
            // A thrown call or a reply with a non-blank error field both give false.
            runCatching {
                Api.keyDelegateRevoke(
                    s.userKey, Prefs.fpForKey(s.userKey), k.grp, s.host,
                )
            }.map { json ->
                json.optString("error").isBlank()
            }.getOrDefault(false)
        }
        // Switch to Main before setting UI state.
        withContext(Dispatchers.Main) {
            PassOnRevokeReload(ok, scope, sources, ctx, passed, allow).invoke()
        }
    }
}
