package com.calvovik.app.ui

import androidx.compose.runtime.MutableState
import com.calvovik.app.data.AppState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Send click. Sequence: prepare payload → mark sending → echo last-sent → clear draft →
// close emoji row → spawn IO coroutine that calls the send closure → mark sent on Main, or on
// throwable drop the status, restore the draft and show the error snack.
internal class MessageSheetSend(
    private val prepare: (String) -> String?,
    private val statusId: Int,
    private val scope: CoroutineScope,
    private val textState: MutableState<String>,
    private val lastSentState: MutableState<String?>,
    private val emojiOpenState: MutableState<Boolean>,
    private val send: (String) -> Unit,
    private val snack: (String) -> Unit,
    private val errNetMsg: String
) : () -> Unit {
    override fun invoke() {
        val text = messageSheetText(textState).trim()
        // A blank draft or a null prepare result returns before any state changes.
        if (text.isEmpty()) return
        val payload = prepare(text) ?: return
        AppState.messageStatus[statusId] = "sending"
        setMessageSheetLastSent(lastSentState, text)
        // Cleared before sending; the trimmed text is kept for restoring on failure.
        setMessageSheetText(textState, "")
        MessageSheetEmojiState.setEmojiOpen(emojiOpenState, false)
        // Only send runs on IO; AppState and Compose state are written on Main.
        scope.launch(Dispatchers.IO) {
            try {
                send(payload)
                withContext(Dispatchers.Main) { AppState.messageStatus[statusId] = "sent" }
            } catch (e: Throwable) {
                withContext(Dispatchers.Main) {
                    AppState.messageStatus.remove(statusId)
                    setMessageSheetLastSent(lastSentState, null)
                    // Restores the trimmed text, so the original draft's leading and trailing
                    // spaces are lost.
                    setMessageSheetText(textState, text)
                    snack(errNetMsg)
                }
            }
        }
    }
}
