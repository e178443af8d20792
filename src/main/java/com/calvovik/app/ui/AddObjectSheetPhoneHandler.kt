/*
 * Stores phone input with line breaks removed and outer whitespace trimmed, so " 123\n45 " becomes
 * "12345".
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

internal class AddObjectSheetPhoneHandler(
    private val phoneState: MutableState<String>,
): (String) -> Unit {

    override fun invoke(text: String) {
        text.replace("\n", "")
            .replace("\r", "")
            .trim()
            .also { phoneState.value = it }
    }
}
