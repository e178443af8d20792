/*
 * Shows three icon buttons for one HostNumberInfo: edit, auto setup and delete. None of them acts
 * directly. Each click only writes the row's id or object into a MutableState the caller owns, and
 * the caller decides what to open from it. As an extension on AnimatedVisibilityScope, it can only
 * be called inside an AnimatedVisibility content block.
 */
package com.calvovik.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BuildCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.calvovik.app.data.HostNumberInfo

@Composable
internal fun AnimatedVisibilityScope.SettingsScreenNumberRowActions(
    info: HostNumberInfo,
    editNumberId: androidx.compose.runtime.MutableState<Int?>,
    ownerAutoForNum: androidx.compose.runtime.MutableState<HostNumberInfo?>,
    confirmDeleteNumber: androidx.compose.runtime.MutableState<HostNumberInfo?>,
) {
    Column {
        // Adds a 6 dp gap between the row content above and the buttons.
        Spacer(modifier = Modifier.height(6.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Stores only the id, not the whole object, unlike the other two buttons.
            IconButton(
                onClick = {
                    editNumberId.value = info.id
                },
                content = { Icon(Icons.Default.Edit, contentDescription = "Edit") },
            )
            IconButton(
                onClick = { ownerAutoForNum.value = info },
                content = { Icon(Icons.Default.BuildCircle, contentDescription = "Auto Setup") },
            )
            // Sets a pending confirmation rather than deleting, and the error tint marks the
            // action as destructive.
            IconButton(
                onClick = { confirmDeleteNumber.value = info },
                content = { Icon(Icons.Default.Delete, contentDescription = "Delete", tint = MaterialTheme.colorScheme.error) },
            )
        }
    }
}
