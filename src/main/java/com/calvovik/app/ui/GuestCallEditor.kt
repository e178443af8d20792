/*
 * Shows a modal bottom sheet that edits settings for one key/number pair. It reads current values
 * from Prefs and AppState.hostNumbers and writes changes back as soon as a control changes. Call
 * reaction and serve-in-call settings stay local: persist saves them and bumps a refresh counter
 * so the remembered values are read again from Prefs. The webhook mode is sent to the server by
 * persistWhMode on a background coroutine; the radio changes before the request and goes back if
 * the request fails. Leaving server mode needs a confirmation dialog, entering it does not, and
 * RadioOption draws every radio row.
 */
package com.calvovik.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.calvovik.app.R
import com.calvovik.app.data.AppState
import com.calvovik.app.net.Api
import com.calvovik.app.store.Prefs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Bottom sheet "Edit" for a key/number object. Sections are conditional:
 *  - `objectType == "call"` → caller reactions section (mode + auto-react)
 *    and the "Keep serving in another call" switch
 *  - `objectType == "webhook"` → webhook-mode section (phone or server)
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GuestCallEditor(
    keyHost: String = "",
    keyId: Int,
    numId: Int,
    objectLabel: String,
    objectType: String = "call",
    onDismiss: () -> Unit
) {
    // Skipping the partial state means the sheet opens straight to full height, so the lower
    // sections are visible without dragging.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Reaction settings for this key/number; reloaded whenever `refresh` changes.
    var refresh by remember { mutableStateOf(0) }
    // The keys are refresh, keyId and numId, so this reads Prefs again after persist increments
    // refresh or when the pair changes; keyHost is not among the keys.
    val reactRaw = remember(refresh, keyId, numId) {
        Prefs.getKeyNumberCallReact(keyHost, keyId, numId)
    }
    val serveRaw = remember(refresh, keyId, numId) {
        Prefs.getKeyNumberServeInCall(keyHost, keyId, numId)
    }
    // The stored reaction value packs two controls into one string: "off" means disabled, and any
    // other value is both enabled and the chosen mode.
    var reactEnabled by remember(reactRaw) { mutableStateOf(reactRaw != "off") }
    var reactMode by remember(reactRaw) {
        // When disabled the mode falls back to "auto", so turning reactions back on preselects
        // auto. For example, "ask" gives enabled and ask, while "off" gives disabled and auto.
        mutableStateOf(if (reactRaw == "off") "auto" else reactRaw)
    }
    // Keyed on serveRaw, so a fresh read after persist replaces any local value with what Prefs
    // now returns.
    var serveInCall by remember(serveRaw) { mutableStateOf(serveRaw) }

    // Webhook mode for webhooks (toggling mode syncs to server).
    val whInfo = remember(refresh, numId) {
        // This is null when no host number has this id, and the server radio then starts
        // unselected because null does not equal "server".
        AppState.hostNumbers.firstOrNull { it.id == numId }
    }
    // Keying on the looked-up mode resets the radio whenever a re-read entry reports a different
    // webhookMode.
    var whServerMode by remember(whInfo?.webhookMode) {
        mutableStateOf(whInfo?.webhookMode == "server")
    }
    // When true, the revoke confirmation dialog below is shown. Only the phone radio sets it, and
    // only while server mode is active.
    var whWarning by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Both settings are written on every change, so flipping one switch also saves the current
    // value of the other. A disabled reaction is stored as "off" while reactMode stays in memory.
    fun persist() {
        Prefs.setKeyNumberCallReact(
            keyHost, keyId, numId,
            if (reactEnabled) reactMode else "off"
        )
        Prefs.setKeyNumberServeInCall(keyHost, keyId, numId, serveInCall)
        // Incrementing refresh re-keys reactRaw and serveRaw, so the screen shows what Prefs
        // returns after the write.
        refresh++
    }

    // The radio flips before the request runs. A failed request or a server error flips it back
    // and shows the network error.
    fun persistWhMode(toServer: Boolean) {
        whServerMode = toServer
        // The webhook prefs key is "h" followed by the number id; numId 7 gives "h7".
        val eid = "h$numId"
        // Network and prefs work runs on the IO dispatcher, so any Compose state change after this
        // point has to switch back to Main.
        scope.launch(Dispatchers.IO) {
            try {
                val current = Prefs.getWebhook(eid)
                val info = AppState.hostNumbers.firstOrNull { it.id == numId }
                // Each value prefers a non-blank local copy, then the host number's field, then
                // "". A blank local URL with a host URL of X sends X.
                val webhookUrl = current?.first?.takeIf { it.isNotBlank() } ?: info?.webhookUrl ?: ""
                val webhookSecret = current?.second?.takeIf { it.isNotBlank() } ?: info?.webhookSecret ?: ""
                val body = JSONObject()
                body.put("webhook_mode", if (toServer) "server" else "phone")
                if (toServer) {
                    // Switching to server mode: push the URL and secret to the server.
                    body.put("webhook_url", webhookUrl)
                    body.put("webhook_secret", webhookSecret)
                } else {
                    // Switching back to phone: clear URL and secret on the server, keep them locally.
                    body.put("webhook_url", "")
                    body.put("webhook_secret", "")
                    // The URL and secret are saved locally before the request, so they stay stored
                    // even if the server call fails.
                    Prefs.setWebhook(eid, webhookUrl, webhookSecret)
                }
                // optString returns "" when the response has no "error" key, so only a non-blank
                // error message counts as failure.
                val err = Api.numberUpdateOwned(numId, body).optString("error")
                // check throws IllegalStateException carrying the server message, which the catch
                // below handles like a network failure.
                check(err.isBlank()) { err }
            } catch (_: Throwable) {
                withContext(Dispatchers.Main) {
                    // Restores the mode that was shown before the optimistic flip above.
                    whServerMode = !toServer
                    // The snackbar state holds a string resource id, not text.
                    AppState.errorSnack.value = R.string.network_error
                }
            }
        }
    }

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(top = 12.dp, bottom = 32.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Only calls use the formatted title with the label inserted; every other type shows
            // the raw label.
            Text(
                if (objectType == "call") stringResource(R.string.guest_call_title, objectLabel) else objectLabel,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.padding(bottom = 4.dp)
            )

            // ---- REACTIONS section (only calls) ----
            if (objectType == "call") {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant
                ) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(stringResource(R.string.guest_call_reactions_title),
                                fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                            // Each toggle saves immediately; the sheet has no save button.
                            Switch(
                                checked = reactEnabled,
                                onCheckedChange = { reactEnabled = it; persist() }
                            )
                        }
                        Text(stringResource(R.string.guest_call_reactions_body),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                        // Hiding the options does not reset reactMode, so the last chosen mode
                        // comes back when the switch is turned on again.
                        if (reactEnabled) {
                            Spacer(Modifier.height(10.dp))
                            ReactionModeOption(
                                mode = "auto", current = reactMode,
                                title = stringResource(R.string.guest_call_reactions_auto),
                                body = stringResource(R.string.guest_call_reactions_auto_desc),
                                onPick = { reactMode = it; persist() }
                            )
                            ReactionModeOption(
                                mode = "ask", current = reactMode,
                                title = stringResource(R.string.guest_call_reactions_ask),
                                body = stringResource(R.string.guest_call_reactions_ask_desc),
                                onPick = { reactMode = it; persist() }
                            )
                        }
                        Spacer(Modifier.height(12.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(stringResource(R.string.guest_call_serve_in_call_title),
                                    fontWeight = FontWeight.Medium)
                                Text(stringResource(R.string.guest_call_serve_in_call_body),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                            // Saved through the same persist call, which also rewrites the current
                            // reaction setting.
                            Switch(
                                checked = serveInCall,
                                onCheckedChange = { serveInCall = it; persist() }
                            )
                        }
                    }
                }
            }

            // ---- WEBHOOK MODE section (only webhooks) ----
            if (objectType == "webhook") {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant
                ) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text(stringResource(R.string.wh_mode_heading),
                            fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(8.dp))
                        // Choosing phone while in server mode only opens the confirmation; tapping
                        // it while already in phone mode does nothing.
                        RadioOption(
                            selected = !whServerMode,
                            title = stringResource(R.string.wh_mode_phone_title),
                            body = stringResource(R.string.wh_mode_phone_body),
                            onClick = { if (whServerMode) whWarning = true }
                        )
                        // Switching to server mode applies at once, with no confirmation step.
                        RadioOption(
                            selected = whServerMode,
                            title = stringResource(R.string.wh_mode_server_title),
                            body = stringResource(R.string.wh_mode_server_body),
                            onClick = { if (!whServerMode) persistWhMode(toServer = true) }
                        )
                        // The warning stays visible only while server mode is selected, including
                        // during the optimistic flip before the server replies.
                        if (whServerMode) {
                            Spacer(Modifier.height(8.dp))
                            Text(stringResource(R.string.wh_mode_server_warning),
                                style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }

            Spacer(Modifier.height(16.dp))

            // The dialog sits inside the sheet's composition, so it is removed when the sheet is
            // dismissed.
            if (whWarning) {
                AlertDialog(
                    onDismissRequest = { whWarning = false },
                    confirmButton = {
                        TextButton(onClick = { whWarning = false; persistWhMode(toServer = false) }) {
                            Text(stringResource(R.string.wh_mode_revoke_confirm_yes))
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = { whWarning = false }) {
                            Text(stringResource(R.string.wh_mode_revoke_confirm_no))
                        }
                    },
                    title = { Text(stringResource(R.string.wh_mode_revoke_confirm_title)) },
                    text = { Text(stringResource(R.string.wh_mode_revoke_confirm_body)) }
                )
            }
        }
    }
}

/** One reaction mode as a radio row; picking it hands [mode] to [onPick]. */
@Composable
private fun ReactionModeOption(mode: String, current: String, title: String, body: String, onPick: (String) -> Unit) =
    RadioOption(selected = mode == current, title = title, body = body, onClick = { onPick(mode) })

/**
 * Both the whole row and the radio button call onClick, so a tap anywhere on the row acts the same
 * way as a tap on the button.
 */
@Composable
private fun RadioOption(selected: Boolean, title: String, body: String, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected = selected, onClick = onClick)
        Column(Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.Medium)
            Text(body, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
