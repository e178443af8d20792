/*
 * One text button labelled "Close". Its tap writes false into the caller's guestBleRenameOpen
 * state, so whatever shows on that state goes away.
 */
package com.calvovik.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Sets the flag to false and changes no name.
 */
@Composable
internal fun GuestBleRenameCloseButton(guestBleRenameOpen: MutableState<Boolean>) {
                TextButton(
                    onClick = {
                        guestBleRenameOpen.value = false
                    },
                ) { Text("Close") }
}
