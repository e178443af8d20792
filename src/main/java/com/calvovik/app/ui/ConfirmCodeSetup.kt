/*
 * Done callback for the code setup dialog. It closes the dialog first, then checks
 * AppCode.isSet(). If no code exists, it passes ClearAuthLevelTemplate to saveGuestAutomation.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

import com.calvovik.app.store.AppCode
import com.calvovik.app.store.Prefs

internal class ConfirmCodeSetup(
    private val isIncoming: Boolean,
    private val template: Prefs.GuestTemplate,
    private val codeSetupOpen: MutableState<Boolean>,
    private val bleId: Int?,
    private val keyId: Int,
    private val keyHost: String?,
    private val numId: Int,
    private val refresh: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        AuthCodeSection.writeCodeSetupOpen(codeSetupOpen, open = false)
        // Still no code set: turn auth back off, unless an incoming key
        // forces it.
        if (!AppCode.isSet() && (!isIncoming || template.authLevel != "force")
        ) {
            // For example, an incoming key with authLevel "force" skips this even without a code,
            // so auth stays on. An outgoing key with no code always reaches it.
            saveGuestAutomation(
                template,
                bleId,
                keyId,
                isIncoming,
                keyHost,
                numId,
                refresh,
                ClearAuthLevelTemplate
            )
        }
    }
}
