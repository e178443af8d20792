/*
 * Draws the corridor map's overlay controls into the caller's Column: a line count, then (only
 * when editing) a start or finish button and two outlined actions, and always an attribution line.
 * All state comes from the caller as Compose snapshot holders, so reading lines, gate.value and
 * drawing.value here makes this recompose when they change. The drawing flag decides which main
 * button shows and hides the bottom row; stroke, version and relocate are only passed on to click
 * handlers.
 */
package com.calvovik.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.calvovik.app.R
import com.calvovik.app.ui.theme.WarnAmber

import org.osmdroid.util.GeoPoint

@Composable
internal fun ColumnScope.CorridorMapControls(
    readOnly: Boolean,
    lines: SnapshotStateList<List<GeoPoint>>,
    gate: MutableState<GeoPoint?>,
    limit: Boolean,
    drawing: MutableState<Boolean>,
    stroke: SnapshotStateList<Offset>,
    version: MutableIntState,
    relocate: MutableState<Boolean>,
) {
    // Read-only shows just lines.size; editing also passes the fixed cap 6, so three lines format
    // as 3 and 6.
    Text(
        text = if (readOnly) {
            stringResource(R.string.corridor_count_fmt, lines.size)
        } else {
            stringResource(R.string.corridor_count_max_fmt, lines.size, 6)
        },
        color = Color.White,
        fontWeight = FontWeight.Medium,
        style = MaterialTheme.typography.bodyMedium,
    )

    if (!readOnly) {
        Spacer(Modifier.height(8.dp))
        // While a stroke is open the only main button finishes it, using the shared stroke list
        // and drawing flag, tinted amber.
        if (drawing.value) {
            Button(
                onClick = { onFinishStroke(stroke, drawing) },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = WarnAmber),
            ) {
                Text(stringResource(R.string.corridor_done))
            }
        } else {
            // Starting needs both a gate and limit false; with gate null the button stays disabled
            // even when limit is false.
            Button(
                onClick = BeginStroke(gate, limit, stroke, drawing),
                modifier = Modifier.fillMaxWidth(),
                enabled = gate.value != null && !limit,
            ) {
                CorridorButtonLabel(limit)
            }
        }

        // Shown only when not drawing, so delete and move are unreachable while a stroke is open.
        if (!drawing.value) {
            Spacer(Modifier.height(8.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Enabled only with at least one line; each click builds the handler anew from
                // lines and version and runs the returned function at once.
                OutlineWhite(
                    icon = Icons.Outlined.DeleteOutline,
                    text = stringResource(R.string.corridor_delete_route),
                    enabled = lines.isNotEmpty(),
                    modifier = Modifier.weight(1f),
                ) { UndoLastLine(lines, version)() }
                // Needs a gate to exist, and shares the same version counter as the delete action.
                OutlineWhite(
                    icon = Icons.Outlined.Place,
                    text = stringResource(R.string.corridor_move_gate),
                    enabled = gate.value != null,
                    modifier = Modifier.weight(1f),
                ) { RelocateAction(relocate, version)() }
            }
        }
    }

    // Attribution appears in every mode, read-only included.
    Spacer(Modifier.height(8.dp))
    Text(
        text = "© OpenStreetMap contributors",
        color = Color.White.copy(alpha = 0.6f),
        style = MaterialTheme.typography.labelSmall,
    )
}
