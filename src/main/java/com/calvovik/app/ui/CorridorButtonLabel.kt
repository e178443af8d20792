/*
 * Renders the inside of a row-based button: a decorative icon, an 8 dp gap, and a text whose
 * string resource is chosen by the line limit flag.
 */
package com.calvovik.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Gesture
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.calvovik.app.R

@Composable
internal fun RowScope.CorridorButtonLabel(limit: Boolean) {
    Icon(Icons.Outlined.Gesture, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    // When limit is true the label shows the limit-reached text instead of the draw prompt.
    Text(stringResource(if (limit) R.string.corridor_limit_reached else R.string.corridor_draw))
}
