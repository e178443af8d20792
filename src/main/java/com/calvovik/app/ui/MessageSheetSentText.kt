/*
 * Shows the string passed at construction as a padded Text styled from the current MaterialTheme;
 * sentText is a val, so showing a different echo needs a new instance.
 */
package com.calvovik.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Echo of the last-sent text.
internal class MessageSheetSentText(private val sentText: String) {
    @Composable
    operator fun invoke() =
        Text(
            sentText, Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            color = MaterialTheme.colorScheme.onPrimaryContainer,
            style = MaterialTheme.typography.bodyMedium,
        )
}
