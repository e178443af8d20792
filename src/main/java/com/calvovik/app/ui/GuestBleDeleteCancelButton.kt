/*
 * Gives the delete dialog a way out that only flips guestBleDeleteOpen to false, leaving prefs,
 * labels and the object list untouched.
 */
package com.calvovik.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.calvovik.app.R

// Cancel button of the guest BLE delete dialog.
@Composable
fun GuestBleDeleteCancelButton(guestBleDeleteOpen: MutableState<Boolean>) {
                        // Keyed on the state object, so recompositions reuse one close action and
                        // make a new one only for a different state.
                        val onClick = remember(guestBleDeleteOpen) { CloseGuestBleDeleteAction(guestBleDeleteOpen) }
                        TextButton(onClick = onClick) { Text(stringResource(R.string.cancel)) } }
