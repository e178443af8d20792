/*
 * Lays out a full-width row of three icon buttons that only write caller-owned state: the first
 * sets renameOpen to true, the middle stores the guest's local id with the number's id and label
 * in guestAutoFor, and the last sets deleteOpen to true. Nothing here reads those states back. As
 * an extension on AnimatedVisibilityScope it can only be called inside such a scope, though the
 * body uses nothing from it.
 */
package com.calvovik.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DriveFileRenameOutline
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.calvovik.app.R
import com.calvovik.app.data.GuestNumberInfo
import com.calvovik.app.data.GuestState

@Composable
internal fun AnimatedVisibilityScope.RenameDeleteRow(
    renameOpen: MutableState<Boolean>,
    deleteOpen: MutableState<Boolean>,
    g: GuestState,
    num: GuestNumberInfo,
    guestAutoFor: MutableState<Triple<Int, Int, String>?>,
) {
    // SpaceEvenly puts equal gaps before, between and after the three buttons, and the 6 dp top
    // padding separates the row from whatever sits above it.
    Row(
        Modifier.fillMaxWidth().padding(top = 6.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val openRename = remember(renameOpen) {
            fun(): Unit { renameOpen.value = true }
        }
        IconButton(onClick = openRename) {
            Icon(Icons.Default.DriveFileRenameOutline, contentDescription = stringResource(R.string.btn_edit))
        }
        // This handler is not remembered, so each recomposition builds a new one that captures the
        // current g and num.
        IconButton(onClick = object : Function0<Unit> {
            override fun invoke() {
                guestAutoFor.value = Triple(g.localId, num.id, num.label)
            }
        }) {
            Icon(Icons.Default.PlayArrow, contentDescription = null)
        }
        val openDelete = remember(deleteOpen) {
            fun(): Unit { deleteOpen.value = true }
        }
        IconButton(onClick = openDelete) {
            Icon(Icons.Default.Delete, contentDescription = stringResource(R.string.btn_delete))
        }
    }
}
