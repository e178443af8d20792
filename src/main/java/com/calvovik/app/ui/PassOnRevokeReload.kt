package com.calvovik.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.calvovik.app.R
import com.calvovik.app.data.AppState
import kotlinx.coroutines.CoroutineScope

/**
 * Post-revoke continuation of [PassOnRevokeCheck]: it raises the
 * network-error snack when a revoke failed, then reloads the passed
 * keys either way.
 */
internal class PassOnRevokeReload(
    private val ok: Boolean,
    private val scope: CoroutineScope,
    private val sources: List<PassSource>,
    private val ctx: Context,
    private val passed: MutableState<List<PassedKey>?>,
    private val allow: MutableState<Map<Int, Map<Int, PassAllow>>?>,
) {
    /**
     * A single failed source raises the network-error snack for the whole revoke, and the reload
     * below still runs whether or not it failed.
     */
    suspend operator fun invoke() {
        if (!ok) AppState.errorSnack.value = R.string.network_error
        reload(scope, sources, ctx, { passed.value = it }, { allow.value = it })
    }
}
