/*
 * Draws a 6 dp gap above one evenly spaced, full-width row of four icon buttons for a single BLE
 * object. Each button's click handler is an action object built from that same object and its own
 * state holder passed in by the caller. The composable only creates these handlers and holds no
 * state of its own, so whatever the buttons change lives in the caller's holders.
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
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calvovik.app.data.BleObject

/**
 * Action row shown for a BLE object: edit, owner automation, info and delete.
 */
@Composable
internal fun AnimatedVisibilityScope.BleActionsContent(
    bleObject: BleObject,
    editBleId: MutableState<Int?>,
    ownerAutoForBle: MutableState<BleObject?>,
    infoBleId: MutableState<Int?>,
    deleteBleId: MutableState<Int?>,
) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The fixed 6 dp spacer keeps the buttons from sitting flush against whatever is placed
        // above this column.
        Spacer(modifier = Modifier.height(6.dp))
        // SpaceEvenly only spreads the buttons because fillMaxWidth gives the row spare width; a
        // row sized to its content would leave the buttons packed together.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each handler gets this object plus a different holder, so no two buttons are handed
            // the same state.
            IconButton(
                onClick = EditBleAction(bleObject, editBleId),
                modifier = Modifier,
            ) {
                Icon(Icons.Default.Edit, contentDescription = null)
            }
            IconButton(
                onClick = OwnerAutoAction(bleObject, ownerAutoForBle),
                modifier = Modifier,
            ) {
                Icon(Icons.Default.Settings, contentDescription = null)
            }
            IconButton(
                onClick = InfoBleAction(bleObject, infoBleId),
                modifier = Modifier,
            ) {
                Icon(Icons.Default.Info, contentDescription = null)
            }
            IconButton(
                onClick = DeleteBleAction(bleObject, deleteBleId),
                modifier = Modifier,
            ) {
                Icon(Icons.Default.Delete, contentDescription = null)
            }
        }
    }
}
