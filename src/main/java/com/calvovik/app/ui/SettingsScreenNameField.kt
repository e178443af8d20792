/*
 * Renders an optional name input whose text lives in the caller's MutableState.
 */
package com.calvovik.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Composable
internal fun SettingsScreenNameField(name: MutableState<String>) {
                // Each edit writes back into name and keeps only the first 64 characters, so
                // longer pasted text is cut instead of rejected.
                OutlinedTextField(
                    value = name.value,
                    onValueChange = { name.value = it.take(64) },
                    label = { Text("Name (optional)") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
}
