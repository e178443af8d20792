package com.calvovik.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState

internal class LockRowClick(
    private val lockOn: MutableState<Boolean>,
    private val ctx: Context,
    private val codeSet: MutableState<Boolean>,
    private val setupFor: MutableState<String?>,
    private val codeThen: MutableState<(() -> Unit)?>,
) : () -> Unit {
    override fun invoke() {
        // Turning the lock off needs the code, as on the switch; turning it on needs a code and
        // enrolls one first if none exists yet.
        if (lockOn.value) {
            codeThen.value = { applyLock(ctx, lockOn, false) }
        } else if (codeSet.value) {
            applyLock(ctx, lockOn, true)
        } else {
            setupFor.value = "lock"
        }
    }
}
