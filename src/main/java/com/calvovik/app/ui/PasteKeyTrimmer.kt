/*
 * Stores pasted text with every line break removed and outer whitespace trimmed.
 */
package com.calvovik.app.ui

internal class PasteKeyTrimmer(private val pasteKey: androidx.compose.runtime.MutableState<String>): (String) -> Unit {
    override fun invoke(it: String) { pasteKey.value = it.replace("\n", "").replace("\r", "").trim() }
}
