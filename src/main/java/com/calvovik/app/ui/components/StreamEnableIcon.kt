/*
 * Draws the outlined Videocam icon at a fixed 24dp size in the caller's tint.
 */
package com.calvovik.app.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.calvovik.app.R

@Composable
internal fun StreamEnableIcon(tint: Color) {
    // The content description comes from the stream_enable string resource, so screen readers
    // announce it in the device locale.
    Icon(Icons.Outlined.Videocam, contentDescription = stringResource(R.string.stream_enable), modifier = Modifier.size(24.dp), tint = tint)
}
