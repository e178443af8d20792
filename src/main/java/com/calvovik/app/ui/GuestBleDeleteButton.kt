package com.calvovik.app.ui

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.calvovik.app.R
import com.calvovik.app.data.GuestBleObject

// Confirm button of the guest BLE delete dialog, in the error color.
@Composable
fun GuestBleDeleteButton(
    gb: GuestBleObject,
    labelKey: String,
    snack: (String) -> Unit,
    removedMsg: String,
    guestBleDeleteOpen: MutableState<Boolean>,
) { Button(
                        onClick = GuestBleRemoveAction(gb, labelKey, snack, removedMsg, guestBleDeleteOpen),
                        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                    ) { Text(stringResource(R.string.delete)) } }
