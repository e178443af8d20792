/*
 * Shows an auth-code label and, while a remembered open flag is true, a CodeSetupDialog. A
 * LaunchedEffect keyed on authEnabled runs authCodeSetupEffect, which may set the flag. The
 * dialog's cancel and done callbacks clear the flag through writeCodeSetupOpen, and done may also
 * reset the template's auth settings.
 */
package com.calvovik.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.calvovik.app.R
import com.calvovik.app.store.Prefs

internal class AuthCodeSection(
    private val keyId: Int,
    private val isIncoming: Boolean,
    private val bleId: Int?,
    private val template: Prefs.GuestTemplate,
    private val keyHost: String?,
    private val numId: Int,
    private val refresh: MutableState<Int>
) {
    @Composable
    fun invoke(columnScope: ColumnScope) {
        // True when keyId is 0, the key is incoming, or bleId is non-null. For example, keyId 5,
        // an outgoing key and a null bleId give false, so the effect never opens the dialog.
        val needsLocalAuth = keyId == 0 || isIncoming || bleId != null
        val codeSetupOpen = remember { mutableStateOf(false) }
        // Runs on first composition and again whenever authEnabled changes, but not on other
        // template edits.
        LaunchedEffect(template.authEnabled) {
            authCodeSetupEffect(
                template = template,
                needsLocalAuth = needsLocalAuth,
                codeSetupOpen = codeSetupOpen
            )
        }

        Text(
            stringResource(R.string.automation_auth_code),
            modifier = Modifier.padding(start = 14.dp),
            style = MaterialTheme.typography.bodyMedium
        )
        // Reading the state here means writes from the effect or the callbacks recompose this code
        // and show or hide the dialog.
        if (readCodeSetupOpen(codeSetupOpen)) {
            val dismiss = remember { DismissCodeSetup(codeSetupOpen) }
            // Rebuilt on each recomposition, so it captures the current template.
            CodeSetupDialog(
                onCancel = dismiss,
                onDone =
                    ConfirmCodeSetup(
                        isIncoming = isIncoming,
                        template = template,
                        codeSetupOpen = codeSetupOpen,
                        bleId = bleId,
                        keyId = keyId,
                        keyHost = keyHost,
                        numId = numId,
                        refresh = refresh
                    )
            )
        }
    }

    companion object {
        private fun readCodeSetupOpen(state: MutableState<Boolean>): Boolean = state.value

        internal fun writeCodeSetupOpen(
            state: MutableState<Boolean>,
            open: Boolean
        ) {
            state.value = open
        }
    }
}
