package com.calvovik.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState

internal class LockSwitchChange(
    private val ctx: Context,
    private val lockOn: MutableState<Boolean>,
    private val codeThen: MutableState<(() -> Unit)?>,
    private val codeSet: MutableState<Boolean>,
    private val setupFor: MutableState<String?>,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        if (!it) {
            // Removing the lock has to prove it's you first.
            codeThen.value = { applyLock(ctx, lockOn, false) }
        } else if (codeSet.value) {
            applyLock(ctx, lockOn, true)
        } else {
            // On without a code yet → enroll one first.
            setupFor.value = "lock"
        }
    }
}
