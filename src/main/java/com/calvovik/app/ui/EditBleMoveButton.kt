/*
 * Fills Row content for the move action: an 18 dp progress spinner while the shared moving flag is
 * set, otherwise the localized move label.
 */
package com.calvovik.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.calvovik.app.R

@Composable
internal fun RowScope.EditBleMoveButton(moving: MutableState<Boolean>) =
  if (moving.value) {
    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
  } else {
    Text(stringResource(R.string.ble_move_button))
  }
