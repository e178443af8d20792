/*
 * Renders a full-width, single-line outlined text field labelled Name. It shows nameState's
 * current text and passes each edit to an AddObjectSheetNameHandler.
 */
package com.calvovik.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class NameFieldContent(
    private val nameState: MutableState<String>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // remember keeps one handler instance across recompositions instead of building a new one
        // each time.
        OutlinedTextField(
            value = nameState.value,
            onValueChange = remember { AddObjectSheetNameHandler(nameState) },
            singleLine = true,
            label = { Text("Name") },
            modifier = Modifier.fillMaxWidth()
        )
    }
}
