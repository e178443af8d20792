package com.calvovik.app.ui

import android.content.ClipboardManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.calvovik.app.R
import com.calvovik.app.data.AppState
import com.calvovik.app.fcm.FcmTopics
import com.calvovik.app.host.HostService
import com.calvovik.app.net.Api
import com.calvovik.app.store.Prefs
import com.calvovik.app.store.Vault
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The keys sub-tab of the settings: keys others gave this app, with the add-key dialog (paste or
 * QR scan) and deleting.
 */
@Composable
fun ReceivedKeysSection(snack: (String) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val keys = remember(AppState.guests.size, AppState.actionOrderVersion.value) { mutableStateOf(Prefs.getGuestKeys()) }
    val deletingGk = remember { mutableStateOf<Prefs.GuestKey?>(null) }
    val addKeyOpen = remember { mutableStateOf(false) }
    val installHintOpen = remember { mutableStateOf(false) }
    val pasteKey = remember { mutableStateOf("") }
    val invalidMsg = stringResource(R.string.add_key_invalid)
    val ownMsg = stringResource(R.string.add_key_own)
    val alreadyMsg = stringResource(R.string.add_key_already)
    val addedKeyMsg = stringResource(R.string.add_key_added)
    val removedMsg = stringResource(R.string.add_key_removed)
    Column(Modifier.fillMaxWidth().padding(16.dp)) {
        // The parts of one passed-on key are shown, and deleted, as one key.
        val shown = keys.value.distinctBy { Prefs.getGuestKeyGrp(it.localId) ?: "#${it.localId}" }
        if (shown.isEmpty()) {
            Text(stringResource(R.string.settings_no_keys_title), style = MaterialTheme.typography.titleMedium)
            Text(stringResource(R.string.settings_no_keys_hint), style = MaterialTheme.typography.bodySmall)
        }
        shown.forEach { gk ->
            val numbers = partsOf(keys, gk).flatMap { p -> AppState.guests.firstOrNull { it.localId == p.localId }?.numbers.orEmpty() }
            Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(gk.hostLabel.ifBlank { gk.host }, style = MaterialTheme.typography.titleMedium)
                    Text(numbers.joinToString(transform = GuestNumberLabel),
                        style = MaterialTheme.typography.bodySmall)
                }
                IconButton(onClick = AskDeleteGuestKey(gk, deletingGk)) {
                    Icon(Icons.Filled.Delete, stringResource(R.string.btn_delete))
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        Button(onClick = { addKeyOpen.value = true }, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.settings_add_key))
        }
    }
    deletingGk.value?.let { gk ->
        AlertDialog(onDismissRequest = ClearDeletingGuestKey(deletingGk),
            confirmButton = { TextButton(onClick = DeleteGuestKey(gk, snack, removedMsg, keys, deletingGk)) {
                Text(stringResource(R.string.btn_delete)) } },
            dismissButton = { TextButton(onClick = ClearDeletingGuestKey(deletingGk)) {
                Text(stringResource(R.string.btn_cancel)) } },
            text = { Text(gk.hostLabel.ifBlank { gk.host }) })
    }
    if (addKeyOpen.value) {
        AlertDialog(onDismissRequest = CloseAddKeyDialog(addKeyOpen, pasteKey),
            title = { Text(stringResource(R.string.add_key_title)) },
            text = {
                Column {
                    TextField(pasteKey.value, PasteKeyTrimmer(pasteKey), Modifier.fillMaxWidth(),
                        label = { Text(stringResource(R.string.add_key_label)) })
                    Row {
                        TextButton(onClick = {
                            val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            cm.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(ctx)
                                ?.let { PasteKeyTrimmer(pasteKey)(it.toString()) }
                        }) { Text(stringResource(R.string.btn_paste)) }
                        TextButton(onClick = ScanKeyAction(ctx, installHintOpen, snack, invalidMsg, ownMsg, scope, pasteKey,
                            addKeyOpen, alreadyMsg, addedKeyMsg, keys)) { Text(stringResource(R.string.add_key_scan)) }
                    }
                }
            },
            confirmButton = { TextButton(onClick = ProcessPastedKey(pasteKey, snack, invalidMsg, ownMsg, ctx, scope, addKeyOpen,
                alreadyMsg, addedKeyMsg, keys)) { Text(stringResource(R.string.btn_add)) } },
            dismissButton = { TextButton(onClick = CloseAddKeyDialog(addKeyOpen, pasteKey)) {
                Text(stringResource(R.string.btn_cancel)) } })
    }
    if (installHintOpen.value) {
        AlertDialog(onDismissRequest = InstallHintDismiss(installHintOpen),
            title = { Text(stringResource(R.string.add_key_scan_install_title)) },
            text = { Text(stringResource(R.string.add_key_scan_install_body)) },
            confirmButton = { TextButton(onClick = InstallHintDismiss(installHintOpen)) { Text(stringResource(R.string.btn_ok)) } })
    }
}

// All stored parts of a received key: the keys of its pass-on group, or the key alone.
internal fun partsOf(keys: MutableState<List<Prefs.GuestKey>>, gk: Prefs.GuestKey): List<Prefs.GuestKey> {
    val grp = Prefs.getGuestKeyGrp(gk.localId) ?: return listOf(gk)
    return keys.value.filter { Prefs.getGuestKeyGrp(it.localId) == grp }
}

/**
 * Adds a key given as text: parses it, checks it is not held or own, then validates and binds it
 * on its host as MainActivity does for a key link, and reports through the processKey* helpers.
 */
internal fun processKey(snack: (String) -> Unit, invalidMsg: String, ownMsg: String, ctx: Context, scope: CoroutineScope,
        pasteKey: MutableState<String>, addKeyOpen: MutableState<Boolean>, alreadyMsg: String, addedKeyMsg: String,
        guestKeys: MutableState<List<Prefs.GuestKey>>, raw: String) {
    scope.launch {
        // Text that does not parse as a key counts as invalid.
        val parsed = runCatching { Vault.parseKeyInput(raw) }.getOrNull()
            ?: return@launch processKeyInvalid(snack, invalidMsg, pasteKey, addKeyOpen)
        val key = parsed.userKey
        if (guestKeys.value.any { it.key == key }) {
            snack(alreadyMsg); pasteKey.value = ""; addKeyOpen.value = false; return@launch
        }
        if (Prefs.isOwnKey(key)) return@launch processKeyOwnSuccess(snack, ownMsg, pasteKey, addKeyOpen)
        val res = withContext(Dispatchers.IO) { runCatching { bindKey(parsed) } }
        val err = res.getOrElse {
            AppState.errorSnack.value = R.string.key_add_network_error
            pasteKey.value = ""; addKeyOpen.value = false; return@launch
        }
        when (err) {
            "own" -> processKeyOwnSuccess(snack, ownMsg, pasteKey, addKeyOpen)
            "not_valid" -> processKeyInvalid(snack, invalidMsg, pasteKey, addKeyOpen)
            "", "added_inactive" -> {
                guestKeys.value = Prefs.getGuestKeys()
                if (err.isEmpty()) AppState.keyJustAdded.value = true
                snack(addedKeyMsg); pasteKey.value = ""; addKeyOpen.value = false
            }
            else -> processKeyRejected(err, pasteKey, addKeyOpen)
        }
    }
}

// key_validate then key_bind on the key's host; on success the key is stored and started.
// Returns "" (added, host active), "added_inactive", "own", "not_valid", "needs_new_key" or the
// bind error.
private fun bindKey(parsed: Vault.ParsedKey): String {
    val key = parsed.userKey
    val host = parsed.host?.let { Prefs.sanitizeHost(it) } ?: Api.resolveKeyHost(key) ?: Prefs.serverHost
    val creds = Prefs.credsFor(host)
    val v = Api.postSigned("key_validate.php",
        JSONObject().put("device_id", creds?.first ?: "").put("device_secret", creds?.second ?: ""), key, host)
    if (v.optInt("is_own") == 1) {
        Prefs.markKeyProcessed(key); Prefs.addOwnKeyPublic(key); return "own"
    }
    if (v.optInt("valid") != 1) {
        Prefs.markKeyProcessed(key); Prefs.addRejectedKey(key)
        return if (v.optInt("expired") == 1) "needs_new_key" else "not_valid"
    }
    val err = Api.keyBind(key, Prefs.fpForNewKey(key, host), host).optString("error")
    if (err.isNotBlank()) {
        Prefs.markKeyProcessed(key)
        if (err != "no_network") Prefs.addRejectedKey(key)
        return if (err == "expired") "needs_new_key" else err
    }
    val id = Prefs.addGuestKey(key, "", host)
    Prefs.clearHiddenObjectsFor(id)
    Prefs.markKeyProcessed(key)
    Handler(Looper.getMainLooper()).post { HostService.instance?.addGuestRuntime(id, key, host) }
    parsed.kGuest?.let { kg ->
        Prefs.setIncomingGuestKGuest(id, kg)
        runCatching { Vault.ingestGuestBundle(id, key, kg) }
    }
    runCatching { FcmTopics.subscribe(id, key) }
    return if (v.optInt("host_active") == 1) "" else "added_inactive"
}
