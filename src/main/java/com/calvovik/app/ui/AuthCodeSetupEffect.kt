package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

import com.calvovik.app.store.AppCode
import com.calvovik.app.store.Prefs

// Auth is on for a key that needs local auth but no app code exists yet:
// open the code setup dialog.
internal suspend fun authCodeSetupEffect(
    template: Prefs.GuestTemplate,
    needsLocalAuth: Boolean,
    codeSetupOpen: MutableState<Boolean>
) {
    // All three must hold; once a code is set, this never reopens the dialog.
    if (template.authEnabled && needsLocalAuth && !AppCode.isSet()) {
        AuthCodeSection.writeCodeSetupOpen(codeSetupOpen, true)
    }
}
