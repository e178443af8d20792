package com.calvovik.app.ui

import com.calvovik.app.data.GuestNumberInfo

internal object SettingsScreenKt_SettingsScreen_5_11_1_1_1_1 : (GuestNumberInfo) -> CharSequence {
    override fun invoke(it: GuestNumberInfo): CharSequence = it.label
}
