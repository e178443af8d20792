/*
 * Click handler that runs copyKey for its key on the IO dispatcher in the given scope; copyKey
 * then shows clonedMsg through snack, or the network error.
 */
package com.calvovik.app.ui

import android.content.Context
import com.calvovik.app.data.HostKeyInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class CopyKeyAction(
    private val scope: CoroutineScope,
    private val key: HostKeyInfo,
    private val ctx: Context,
    private val snack: (String) -> Unit,
    private val clonedMsg: String,
) : () -> Unit {
    override fun invoke() { scope.launch(Dispatchers.IO) { copyKey(key, ctx, snack, clonedMsg) } }
}
