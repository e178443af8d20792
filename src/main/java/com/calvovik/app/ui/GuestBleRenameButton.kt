/*
 * Clicking save runs RenameLabelAction, which trims name at click time, stores it as the label
 * override (blank clears it) and closes the dialog.
 */
package com.calvovik.app.ui

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.calvovik.app.R

// Confirm button of the guest BLE rename dialog.
@Composable
fun GuestBleRenameButton(
    labelKey: String,
    guestBleRenameOpen: MutableState<Boolean>,
    name: MutableState<String>,
) {
                        // name is not a key because the action reads name.value only when invoked,
                        // so text typed later still gets saved.
                        val onClick = remember(labelKey, guestBleRenameOpen) {
                            RenameLabelAction(labelKey, name, guestBleRenameOpen)
                        }
                        Button(onClick = onClick) { Text(stringResource(R.string.save)) } }
