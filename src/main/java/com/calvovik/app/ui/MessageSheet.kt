package com.calvovik.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.calvovik.app.R
import com.calvovik.app.data.AppState

private val EMOJIS = listOf("\uD83D\uDC4B", "\uD83D\uDE42", "\uD83D\uDC4D", "\uD83D\uDE4F", "\uD83D\uDD11", "\uD83D\uDEAA", "\u23F0", "\u2764\uFE0F")

/**
 * Sheet for one short message: text with an emoji row, send, and the last sent text with its
 * status from [AppState.messageStatus] under [statusId]. [prepare] turns the text into what
 * [send] posts (null = cannot send); [send] throws on failure.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun MessageSheet(title: String, statusId: Int, onDismiss: () -> Unit, snack: (String) -> Unit,
        prepare: (String) -> String?, send: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    val textState = remember { mutableStateOf("") }
    val lastSentState = remember { mutableStateOf<String?>(null) }
    val emojiOpenState = remember { mutableStateOf(false) }
    val errNetMsg = stringResource(R.string.network_error)
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 32.dp)) {
            Text(title, style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(12.dp))
            lastSentState.value?.let { sent ->
                Surface(color = MaterialTheme.colorScheme.primaryContainer) { MessageSheetSentText(sent)() }
                when (AppState.messageStatus[statusId]) {
                    "sending" -> Text(stringResource(R.string.msg_status_sending), style = MaterialTheme.typography.bodySmall)
                    "sent" -> Text(stringResource(R.string.msg_status_sent), style = MaterialTheme.typography.bodySmall)
                }
                Spacer(Modifier.height(12.dp))
            }
            if (MessageSheetEmojiState.isEmojiOpen(emojiOpenState)) {
                FlowRow { with(MessageSheetEmojiRow(EMOJIS, textState)) { invoke() } }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = MessageSheetToggle(emojiOpenState)) { MessageSheetEmojiIcon(emojiOpenState)() }
                TextField(messageSheetText(textState), MessageSheetTextChange(textState), Modifier.weight(1f),
                    placeholder = { Text(stringResource(R.string.msg_send_placeholder)) })
            }
            Spacer(Modifier.height(12.dp))
            Button(onClick = MessageSheetSend(prepare, statusId, scope, textState, lastSentState, emojiOpenState,
                    send, snack, errNetMsg), modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.msg_send_button))
            }
        }
    }
}

// State accessors of the sheet's handlers.
internal object MessageSheetEmojiState {
    fun isEmojiOpen(s: MutableState<Boolean>): Boolean = s.value
    fun setEmojiOpen(s: MutableState<Boolean>, v: Boolean) { s.value = v }
}

internal fun messageSheetText(s: MutableState<String>): String = s.value
internal fun setMessageSheetText(s: MutableState<String>, v: String) { s.value = v }
internal fun setMessageSheetLastSent(s: MutableState<String?>, v: String?) { s.value = v }
