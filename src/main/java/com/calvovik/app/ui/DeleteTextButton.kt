/*
 * Shows an empty text button that sets deleteOpen to false on click, reusing one remembered
 * handler until a different state object is passed.
 */
package com.calvovik.app.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
private fun DeleteTextButton(deleteOpen: MutableState<Boolean>) {
    val closeDelete = remember(deleteOpen) {
        fun(): Unit { deleteOpen.value = false }
    }
    TextButton(onClick = closeDelete) {
    }
}
