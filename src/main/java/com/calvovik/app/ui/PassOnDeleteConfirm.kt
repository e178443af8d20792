/*
 * Confirms the revoke dialog by closing it, then runs the server revoke for the key on the IO
 * dispatcher; that revoke step goes on to reload the key lists.
 */
package com.calvovik.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Confirm action of the revoke dialog. */
internal class PassOnDeleteConfirm(
    private val scope: CoroutineScope,
    private val confirmDelete: MutableState<PassedKey?>,
    private val k: PassedKey,
    private val sources: List<PassSource>,
    private val ctx: Context,
    private val passed: MutableState<List<PassedKey>?>,
    private val allow: MutableState<Map<Int, Map<Int, PassAllow>>?>,
) : () -> Unit {
    override fun invoke() {
        // Clearing the pending key first closes the dialog at once, before the network work
        // starts.
        confirmDelete.value = null
        // The revoke is launched in the given scope, so cancelling that scope also cancels it.
        scope.launch(Dispatchers.IO) {
            PassOnRevokeCheck(k, sources, scope, ctx, passed, allow).invoke()
        }
    }
}
