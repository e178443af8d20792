/*
 * Renders a row of icon buttons for one guest key inside an animated reveal. Some buttons only
 * write the key or a URL into a MutableState that a surrounding screen observes: edit, message,
 * delete confirmation and secure share. Others hand work to action objects that run on scope and
 * report through snack: clone and pause/resume. Three checks decide which buttons appear: root
 * keys get edit, clone and message; both share buttons need plain and a stored guest key;
 * pause/resume is hidden while the key is pending.
 */
package com.calvovik.app.ui

import android.content.Context
import android.content.Intent
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.IosShare
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.calvovik.app.R
import com.calvovik.app.data.HostKeyInfo
import com.calvovik.app.store.Crypto
import com.calvovik.app.store.Prefs
import kotlinx.coroutines.CoroutineScope

/**
 * Action buttons for a guest key, shown inside an AnimatedVisibility.
 */
internal class KeyRowContent(
    private val info: HostKeyInfo,
    private val plain: String?,
    private val editingKey: MutableState<HostKeyInfo?>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val snack: (String) -> Unit,
    private val secureShare: MutableState<String?>,
    private val messageKey: MutableState<HostKeyInfo?>,
    private val confirmDeleteKey: MutableState<HostKeyInfo?>,
) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable override fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Leaves an 8 dp gap between the content above and the button row.
                Spacer(Modifier.height(8.dp))
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A key with no parent counts as a root key; any key with a parent gets no
                    // edit, clone or message button.
                    val isRoot = info.parentKeyId == null
                    if (isRoot) {
                        // Hands the whole key to editingKey; the code observing that state decides
                        // what follows.
                        IconButton(onClick = { editingKey.value = info }) {
                            Icon(
                                imageVector = Icons.Filled.Edit,
                                contentDescription = stringResource(R.string.guests_edit_desc),
                            )
                        }
                    }
                    // Resolved during composition because stringResource is composable and cannot
                    // be called from the click callback that CopyKeyAction becomes.
                    val clonedMsg = stringResource(R.string.guests_cloned)
                    if (isRoot) {
                        // copyKey shows the snack after a clone, or the network error.
                        IconButton(onClick = CopyKeyAction(scope, info, context, snack, clonedMsg)) {
                            Icon(Icons.Filled.ContentCopy, stringResource(R.string.guests_clone_desc))
                        }
                    }
                    // Secure link: the host's /key URL with [plain] and the key's guest key in the fragment.
                    val guestKey = Prefs.getKeyGuestKey(info.host, info.id)
                    if (plain != null && guestKey != null) {
                        val welcome = Prefs.getKeyWelcome(info.host, info.id)
                        val shareUrl = "https://${info.host}/key#$plain${Crypto.base64UrlEncode(guestKey)}"
                        // Only records the URL; the observer of secureShare decides how it is
                        // presented.
                        IconButton(onClick = {
                            secureShare.value = shareUrl
                        }) {
                            Icon(Icons.Filled.Share, stringResource(R.string.btn_share))
                        }
                        // startActivity runs on the given context with no new-task flag, so it
                        // behaves as expected when that context is an activity; the chooser lists
                        // apps that accept text/plain.
                        IconButton(onClick = {
                            // Share the welcome code followed by the link.
                            context.startActivity(
                                Intent.createChooser(
                                    Intent(Intent.ACTION_SEND)
                                        .setType("text/plain")
                                        .putExtra(Intent.EXTRA_TEXT, "$welcome\n$shareUrl"),
                                    "Share code +"
                                )
                            )
                        }) {
                            Icon(Icons.Filled.IosShare, stringResource(R.string.guests_copy_key_desc))
                        }
                    }
                    // Messaging is offered for root keys only.
                    if (isRoot) {
                        // Stores the key for a messaging flow driven by whatever observes
                        // messageKey.
                        IconButton(onClick = { messageKey.value = info }) {
                            Icon(Icons.Filled.Lock, stringResource(R.string.msg_send_icon_desc))
                        }
                    }
                    // While the key is pending, no pause or resume button is offered.
                    if (!info.pending) {
                        // Only mode "off" counts as paused. Resuming restores the mode the key had
                        // before it was paused.
                        val paused = info.mode == "off"
                        // Both messages are resolved here and passed in, since KeyModeAction runs
                        // on click, outside composition.
                        val pausedSnack = stringResource(R.string.guest_key_paused_snack)
                        val resumedSnack = stringResource(R.string.guest_key_resumed_snack)
                        // Toggle this key between paused and active. The message names the new
                        // state: a paused key reports resumed.
                        IconButton(
                            onClick = KeyModeAction(info, paused, scope, snack, context, resumedSnack, pausedSnack),
                        ) { Icon(if (paused) Icons.Filled.PlayArrow else Icons.Filled.Pause,
                            stringResource(if (paused) R.string.guest_key_resume else R.string.guest_key_pause)) }
                    }
                    // Delete is shown for every key, root or not, pending or not; it only asks for
                    // confirmation by setting confirmDeleteKey.
                    IconButton(
                        onClick = { confirmDeleteKey.value = info },
                    ) {
                        Icon(
                            imageVector = Icons.Filled.Delete,
                            contentDescription = stringResource(R.string.btn_delete),
                        )
                    }
                }
            }
    }
}
