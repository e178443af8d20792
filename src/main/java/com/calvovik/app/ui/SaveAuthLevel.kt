/*
 * Level callback that passes the captured template, key identifiers and refresh state to
 * saveGuestAutomation with an AuthLevelTemplateUpdate. That transform stores the chosen level's
 * key as authLevel.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

import com.calvovik.app.store.Prefs

internal class SaveAuthLevel(
    private val t: Prefs.GuestTemplate,
    private val bleId: Int?,
    private val keyId: Int,
    private val isIncoming: Boolean,
    private val keyHost: String?,
    private val numId: Int,
    private val refresh: MutableState<Int>
) : (Level) -> Unit {
    override fun invoke(lv: Level) = saveGuestAutomation(
        t,
        bleId,
        keyId,
        isIncoming,
        keyHost,
        numId,
        refresh,
        AuthLevelTemplateUpdate(lv = lv)
    )
}
