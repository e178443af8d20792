/*
 * Draws three icon buttons in a full-width row for one guest BLE object, callable only inside an
 * AnimatedVisibility block because it extends AnimatedVisibilityScope. Rename and delete do no
 * work here: they only set caller-owned MutableState flags to true, and whatever reads those flags
 * reacts to them. The middle button's handler comes from SetGuestBleAutoFor, built from the
 * object, the fallback name and the shared auto-fire state.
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
import androidx.compose.material.icons.filled.DriveFileRenameOutline
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calvovik.app.data.GuestBleObject

// Row of rename, auto and delete actions revealed for a guest BLE object.
@Composable
internal fun AnimatedVisibilityScope.GuestBleActionsContent(
	guestBleRenameOpen: MutableState<Boolean>,
	guestBleDeleteOpen: MutableState<Boolean>,
	gb: GuestBleObject,
	bleObjFallback: String,
	guestBleAutoFor: MutableState<Triple<Int, Int, String>?>,
) {
	Column(horizontalAlignment = Alignment.Start) {
		// Keeps a 6 dp gap between the revealed row and the content above it.
		Spacer(modifier = Modifier.height(6.dp))
		// SpaceEvenly gives the three buttons equal space across the full width.
		Row(
			modifier = Modifier.fillMaxWidth(),
			horizontalArrangement = Arrangement.SpaceEvenly,
			verticalAlignment = Alignment.CenterVertically,
		) {
			// Setting a flag that is already true changes nothing; resetting it is left to the
			// code that reads it.
			IconButton(onClick = { guestBleRenameOpen.value = true }) {
				Icon(
					Icons.Default.DriveFileRenameOutline,
					contentDescription = null,
				)
			}
			// SetGuestBleAutoFor is made on every recomposition and becomes this button's click
			// handler; it sets the auto-fire target only on a tap.
			IconButton(SetGuestBleAutoFor(gb, bleObjFallback, guestBleAutoFor)) {
				Icon(
					Icons.Default.PlayArrow,
					contentDescription = null,
				)
			}
			// Deletes nothing itself; it only raises the flag for the caller.
			IconButton(onClick = { guestBleDeleteOpen.value = true }) {
				Icon(
					Icons.Default.Delete,
					contentDescription = null,
				)
			}
		}
	}
}
