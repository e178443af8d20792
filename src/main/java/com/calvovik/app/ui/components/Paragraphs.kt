/*
 * Splits text on newlines, drops blank lines, and shows each remaining line as its own Text in a
 * column, with a 12dp spacer before every line but the first.
 */
package com.calvovik.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Renders plain text as one Text per non-blank line, with a gap between them. */
@Composable
fun Paragraphs(text: String) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The index counts only kept lines, so "a\n\n\nb" gives two Texts with one spacer, and
        // empty or all-blank text renders nothing.
        text.split('\n').filter { it.isNotBlank() }.forEachIndexed { i, p ->
            if (i > 0) Spacer(Modifier.height(12.dp))
            Text(p)
        }
    }
}
