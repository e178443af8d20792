/*
 * Shows the current snack text centred; reading snack.value here makes the text recompose whenever
 * the value changes.
 */
package com.calvovik.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.style.TextAlign

@Composable
internal fun SnackText(snack: MutableState<String>) {
    Text(
        snack.value,
        textAlign = TextAlign.Center,
    )
}
