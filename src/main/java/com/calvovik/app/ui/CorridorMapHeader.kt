/*
 * Builds the top of the corridor map inside a column: a row with a close button, a title and,
 * unless read-only, a save button, then an optional hint line. Saving converts the osmdroid area
 * point and every drawn line into Prefs.GeoPoint values made from latitude and longitude, and
 * hands them to onSave. The hint is read from the shared gate, drawing, relocate and lines state,
 * so it follows their changes.
 */
package com.calvovik.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.calvovik.app.R
import com.calvovik.app.store.Prefs
import com.calvovik.app.ui.theme.okGreen
import org.osmdroid.util.GeoPoint

@Composable
internal fun ColumnScope.CorridorMapHeader(
    readOnly: Boolean,
    ctx: Context,
    gate: MutableState<GeoPoint?>,
    lines: SnapshotStateList<List<GeoPoint>>,
    onDismiss: () -> Unit,
    onSave: (gate: Prefs.GeoPoint?, lines: List<List<Prefs.GeoPoint>>) -> Unit,
    drawing: MutableState<Boolean>,
    relocate: MutableState<Boolean>,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        PlateIcon(Icons.Outlined.Close, stringResource(R.string.limit_dialog_close), onClick = onDismiss)
        // weight(1f) gives the title all the remaining row width, which pushes the save button to
        // the row's end.
        Text(
            stringResource(R.string.corridor_title),
            style = MaterialTheme.typography.titleMedium,
            color = Color.White,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
        )
        if (!readOnly) {
            // A null gate is passed as null, each line keeps its point order, and an empty lines
            // list is saved as an empty list.
            FilledIconButton(
                onClick = {
                    onSave(
                        gate.value?.let { Prefs.GeoPoint(it.latitude, it.longitude) },
                        lines.map { line -> line.map { Prefs.GeoPoint(it.latitude, it.longitude) } },
                    )
                },
                colors = IconButtonDefaults.filledIconButtonColors(containerColor = okGreen, contentColor = Color.Black),
            ) { Icon(Icons.Outlined.Save, stringResource(R.string.common_save)) }
        }
    }
    // Read-only mode always shows the fixed read-only text; otherwise hint builds the text from
    // whether an area exists, the drawing and relocate flags, and the line count.
    val hintText = if (readOnly) stringResource(R.string.corridor_readonly)
    else hint(ctx, gate.value != null, drawing.value, relocate.value, lines.size)
    // A blank hint skips both the spacer and the text, so no empty gap is left under the row.
    if (hintText.isNotBlank()) {
        Spacer(Modifier.height(6.dp))
        Text(hintText, color = Color.White.copy(alpha = 0.85f), style = MaterialTheme.typography.bodyMedium)
    }
}
