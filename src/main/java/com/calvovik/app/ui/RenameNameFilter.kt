/*
 * Stores each new input into name, cut to its first 64 characters.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

internal class RenameNameFilter(private val name: MutableState<String>) : Function1<String, Unit> {
    override fun invoke(it: String) {
        name.value = it.take(64)
    }
}
