/*
 * Draws the confirming Delete button in the error colour scheme. A click runs a
 * DeleteConfirmAction built from the same guest, number, key, snackbar callback, message and
 * deleteOpen state this class was given, so the button itself only renders and forwards them.
 */
package com.calvovik.app.ui

import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calvovik.app.data.GuestNumberInfo
import com.calvovik.app.data.GuestState

internal class DeleteButtonContent(
    private val guest: GuestState,
    private val num: GuestNumberInfo,
    private val actionKey: String,
    private val snack: (String) -> Unit,
    private val removedMsg: String,
    private val deleteOpen: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The label uses onError so it contrasts with the error-coloured container.
        Button(
            onClick = DeleteConfirmAction(guest, num, actionKey, snack, removedMsg, deleteOpen),
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
        ) { Text("Delete", color = MaterialTheme.colorScheme.onError) }
    }
}
