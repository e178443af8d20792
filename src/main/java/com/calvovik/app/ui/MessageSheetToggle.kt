/*
 * Negates the open flag through MessageSheetEmojiState's read and write helpers.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

// Emoji-row visibility toggle. Single tap flips.
internal class MessageSheetToggle(private val emojiOpenState: MutableState<Boolean>) : () -> Unit {
    /**
     * Two taps restore the starting value.
     */
    override fun invoke() = MessageSheetEmojiState.setEmojiOpen(emojiOpenState, !MessageSheetEmojiState.isEmojiOpen(emojiOpenState))
}
