/*
 * Draws the pause/resume toggle icon for a key: a play arrow labelled with the resume string when
 * paused, otherwise a pause icon labelled with the pause string.
 */
package com.calvovik.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.calvovik.app.R

internal class PauseIconContent(private val paused: Boolean) {
    @Composable
    operator fun invoke() {
                        // The play arrow is sized at 34 dp, the pause icon at 30 dp.
                        Icon(if (paused) Icons.Outlined.PlayArrow else Icons.Outlined.Pause,
                            if (paused) stringResource(R.string.guest_key_resume) else stringResource(R.string.guest_key_pause),
                            Modifier.size(if (paused) 34.dp else 30.dp))
    }
}
