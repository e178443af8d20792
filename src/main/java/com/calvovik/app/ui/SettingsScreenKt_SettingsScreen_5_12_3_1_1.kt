package com.calvovik.app.ui

import androidx.compose.runtime.MutableState
import com.calvovik.app.store.Prefs

internal class SettingsScreenKt_SettingsScreen_5_12_3_1_1(
    private val deletingGk: MutableState<Prefs.GuestKey?>,
) : () -> Unit {
    override fun invoke() {
        deletingGk.value = null
    }
}
