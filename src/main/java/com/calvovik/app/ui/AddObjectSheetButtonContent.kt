/*
 * Builds the label shown inside the add-object sheet's save button from three shared state
 * holders. While loading a "ble" object, it shows a small spinner with the current BLE pairing
 * step. Otherwise it shows either a saving text or a plain save text. Compose reads these state
 * values during composition, so the label redraws whenever any of them changes.
 */
package com.calvovik.app.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.calvovik.app.ble.BlePair
import com.calvovik.app.R

internal class AddObjectSheetButtonContent(
    private val loading: MutableState<Boolean>,
    private val objType: MutableState<String>,
    private val blePairState: MutableState<BlePair.State>,
) {

    @Composable
    operator fun invoke(scope: RowScope) {
        // Only loading combined with type "ble" shows pairing progress; loading with any other
        // type falls through to the plain saving text below.
        if (loading.value && objType.value == "ble") {
            val pairState = blePairState.value
            // Found and Connecting share the connecting text, and any state not listed here falls
            // back to the searching text.
            val statusText = when (pairState) {
                is BlePair.State.Found -> stringResource(R.string.pair_connecting)
                is BlePair.State.Connecting -> stringResource(R.string.pair_connecting)
                is BlePair.State.Handshake -> stringResource(R.string.pair_handshake)
                is BlePair.State.Done -> stringResource(R.string.pair_done)
                else -> stringResource(R.string.pair_searching)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The 16dp indicator uses the current content color, so it matches the color of
                // the text beside it.
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = LocalContentColor.current,
                    strokeWidth = 2.dp
                )
                Spacer(Modifier.width(10.dp))
                Text(statusText)
            }
        } else {
            if (loading.value) {
                Text(stringResource(R.string.add_object_saving))
            } else {
                Text(stringResource(R.string.btn_save))
            }
        }
    }
}
