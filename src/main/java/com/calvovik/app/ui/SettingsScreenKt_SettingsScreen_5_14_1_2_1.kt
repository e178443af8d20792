package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

internal class SettingsScreenKt_SettingsScreen_5_14_1_2_1(
    private val volume: MutableState<Float>,
) : (Float) -> Unit {
    override fun invoke(f: Float) {
        volume.value = f
    }
}
