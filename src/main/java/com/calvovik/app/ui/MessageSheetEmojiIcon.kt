package com.calvovik.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Emoji button content: a smiley face while the emoji row is closed, an X while it is open.
internal class MessageSheetEmojiIcon(private val emojiOpenState: MutableState<Boolean>) {
    @Composable
    operator fun invoke() =
        if (MessageSheetEmojiState.isEmojiOpen(emojiOpenState)) Icon(Icons.Outlined.Close, null, Modifier.size(22.dp))
        else Text("\uD83D\uDE00", fontSize = 22.sp)
}
