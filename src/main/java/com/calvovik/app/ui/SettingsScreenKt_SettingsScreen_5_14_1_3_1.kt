package com.calvovik.app.ui

import androidx.compose.runtime.MutableState
import com.calvovik.app.store.Prefs

internal class SettingsScreenKt_SettingsScreen_5_14_1_3_1(
    private val volume: MutableState<Float>,
) : () -> Unit {
    override fun invoke() {
        Prefs.setAppVolume(volume.value)
    }
}
