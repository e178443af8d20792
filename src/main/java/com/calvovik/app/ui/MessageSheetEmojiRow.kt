/*
 * Draws one tappable Text per emojis entry in a FlowRow; taps edit textState, which
 * MessageSheetTextChange also writes under the same cap.
 */
package com.calvovik.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// FlowRow of tap-able emoji. Tapping appends to the draft unless the result would exceed
// 500 characters.
internal class MessageSheetEmojiRow(
    private val emojis: List<String>,
    private val textState: MutableState<String>
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun FlowRowScope.invoke() {
        // Length counts UTF-16 units: a 498-unit draft plus a two-unit emoji reaches 500 and is
        // appended; at 499 the tap does nothing.
        emojis.forEach { em ->
            val add = remember(em) { { if (messageSheetText(textState).length + em.length <= 500) setMessageSheetText(textState, messageSheetText(textState) + em) } }
            // clickable comes before padding, so the padded area also takes taps.
            Text(em, Modifier.clickable(onClick = add).padding(6.dp), fontSize = 22.sp)
        }
    }
}
