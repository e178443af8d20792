/*
 * Boolean callback that hands the captured template, key identifiers and refresh state to
 * saveGuestAutomation with an AuthModeTemplateCopy. With true, the copy sets authEnabled and a
 * mode; with false, it clears both.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

import com.calvovik.app.store.Prefs

internal class SaveAuthEnabled(
    private val t: Prefs.GuestTemplate,
    private val bleId: Int?,
    private val keyId: Int,
    private val isIncoming: Boolean,
    private val keyHost: String?,
    private val numId: Int,
    private val refresh: MutableState<Int>
) : (Boolean) -> Unit {
    override fun invoke(en: Boolean) = saveGuestAutomation(
        t,
        bleId,
        keyId,
        isIncoming,
        keyHost,
        numId,
        refresh,
        AuthModeTemplateCopy(en = en)
    )
}
