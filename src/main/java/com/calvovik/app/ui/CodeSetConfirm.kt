/*
 * Confirms a finished code setup by clearing setupFor and setting codeSet.
 */
package com.calvovik.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState

internal class CodeSetConfirm(
    private val why: String,
    private val setupFor: MutableState<String?>,
    private val codeSet: MutableState<Boolean>,
    private val ctx: Context,
    private val lockOn: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setupFor.value = null; codeSet.value = true
        // Only the "lock" reason goes on to turn the lock on through applyLock; any other reason
        // stops here.
        if (why == "lock") applyLock(ctx, lockOn, true)
    }
}
