/*
 * Handles the biometric switch: switching off disables bio and clears bioOn at once, while
 * switching on only queues an action in codeThen.
 */
package com.calvovik.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableState

import com.calvovik.app.store.AppCode

internal class BioSwitchChange(
    private val bioOn: MutableState<Boolean>,
    private val row: RowScope,
    private val codeThen: MutableState<(() -> Unit)?>,
) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        if (!on) {
            AppCode.disableBio(); bioOn.value = false
        } else {
            // The queued action runs later; if enableBio throws, runCatching swallows the error
            // and bioOn is left unchanged.
            codeThen.value = {
                runCatching { AppCode.enableBio(); bioOn.value = true }
            }
        }
    }
}
