/*
 * Text-change handler that strips newline and carriage-return characters, then keeps at most 64
 * characters.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

internal class GuestsScreenEditLabel(
    private val editLabel: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(it: String) { editLabel.value = it.replace("\n", "").replace("\r", "").take(64) }
}
