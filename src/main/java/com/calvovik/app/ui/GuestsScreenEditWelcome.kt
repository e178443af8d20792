/*
 * Text-change handler that stores the welcome text cut to its first 500 characters.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

internal class GuestsScreenEditWelcome(
    private val editWelcome: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(it: String) { editWelcome.value = it.take(500) }
}
