package com.calvovik.app.ui

import androidx.compose.runtime.MutableState
import com.calvovik.app.store.Prefs

internal class SettingsScreenKt_SettingsScreen_5_11_1_1_2(
    private val gk: Prefs.GuestKey,
    private val deletingGk: MutableState<Prefs.GuestKey?>,
) : () -> Unit {
    override fun invoke() {
        deletingGk.value = gk
    }
}
