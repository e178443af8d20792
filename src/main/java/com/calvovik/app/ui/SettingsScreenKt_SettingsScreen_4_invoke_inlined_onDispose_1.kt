package com.calvovik.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class SettingsScreenKt_SettingsScreen_4_invoke_inlined_onDispose_1(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() = lifecycleOwner.lifecycle.removeObserver(observer)
}
