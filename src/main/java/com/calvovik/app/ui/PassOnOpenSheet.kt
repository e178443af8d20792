package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

/** Opens the detail sheet for this key's group. */
internal class PassOnOpenSheet(
    private val k: PassedKey,
    private val sheetGrp: MutableState<String?>,
    private val sheetOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The group is set first, so it is in place once the sheet opens.
        sheetGrp.value = k.grp
        sheetOpen.value = true
    }
}
