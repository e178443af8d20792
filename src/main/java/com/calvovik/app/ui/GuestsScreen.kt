/*
 * Builds the guest-key screen: a tab row switching between personal keys, organisation keys and
 * the default access preset, plus every sheet and dialog those rows can open. GuestsScreen owns
 * the coordination state. Each nullable MutableState works as an open switch: a row or action
 * writes a target into it to show its sheet or dialog, and null closes it. Key data is read from
 * AppState and Prefs. Saving and deleting go through action objects such as IssueKeyAction and
 * GuestsSaveAction, which receive these states. Access choices flow through accessFor into the
 * editor's draft, the new key's draft or the stored preset.
 */
package com.calvovik.app.ui

import android.graphics.Bitmap
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.calvovik.app.R
import com.calvovik.app.data.AppState
import com.calvovik.app.data.HostKeyInfo
import com.calvovik.app.data.ObjAccess
import com.calvovik.app.net.Api
import com.calvovik.app.store.Crypto
import com.calvovik.app.store.Prefs
import com.calvovik.app.ui.components.OrgLogo
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

// The owner is the root of every key: his objects may be passed on this deep and this often.
private const val OWNER_MAX_DEPTH = 5
/**
 * Both caps are handed to every ObjectAccessSheet this screen opens.
 */
private const val OWNER_MAX_POOL = 10

/**
 * Bottom-bar tab 2: the keys this owner gives to guests, with sub-tabs people, organisations and
 * presets, and the pass-on of keys held from others.
 */
@Composable
fun GuestsScreen(snack: (String) -> Unit) {
    val ctx = LocalContext.current
    // One scope for the screen, handed to rows, sheets and delete actions; its jobs are cancelled
    // when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // 0 is people, 1 is organisations, and any other value is the preset.
    val keysTab = remember { mutableStateOf(0) }
    val showAddSheet = remember { mutableStateOf(false) }
    // Here it only picks the sheet title, and it is passed on to IssueKeyAction.
    val addForOrg = remember { mutableStateOf(false) }
    // A null org id makes the new key personal and shows the label and welcome fields in the
    // sheet.
    val newKeyOrgId = remember { mutableStateOf<Int?>(null) }
    val newKeyOrgHost = remember { mutableStateOf<String?>(null) }
    // A non-null link opens ShareDialog; null closes it.
    val secureShare = remember { mutableStateOf<String?>(null) }
    val qrFullscreen = remember { mutableStateOf<String?>(null) }
    // A non-null key keeps KeyEditorSheet open and routes accessFor choices into the editor's
    // draft.
    val editingKey = remember { mutableStateOf<HostKeyInfo?>(null) }
    val messageKey = remember { mutableStateOf<HostKeyInfo?>(null) }
    val confirmDeleteKey = remember { mutableStateOf<HostKeyInfo?>(null) }
    val confirmDeleteOrg = remember { mutableStateOf<AppState.KnownOrg?>(null) }
    // Object id, label and nativeOnlyEditable of the object whose access sheet is open. Id 0 while
    // neither sheet is open means the preset.
    val accessFor = remember { mutableStateOf<Triple<Int, String, Boolean>?>(null) }
    // Each TplTarget state opens its editor while it is non-null.
    val callCfgFor = remember { mutableStateOf<TplTarget?>(null) }
    val guestTplFor = remember { mutableStateOf<TplTarget?>(null) }
    val guestBleTplFor = remember { mutableStateOf<TplTarget?>(null) }
    val bleTtlFor = remember { mutableStateOf<TplTarget?>(null) }
    // The access of the key being edited, or of the new key.
    val editAccess = remember { mutableStateOf<Map<Int, ObjAccess>>(emptyMap()) }
    // Kept here rather than in the sheet, so its entries survive closing and reopening the new-key
    // sheet.
    val newKeyAccess = remember { mutableStateOf<Map<Int, ObjAccess>>(emptyMap()) }
    // The owner's name, which guests see on his keys, is saved when the screen is left.
    val ownerName = remember { mutableStateOf<String?>(Prefs.ownerSelfLabel) }
    // Keyed on Unit, so it is set up once per visit to this screen.
    DisposableEffect(Unit) { OwnerNameDisposable(AppState.hostKeys, scope, ownerName) }

    // A new organisation's "grant" opens the new-key sheet for that organisation (0: its list).
    val grantOrg = AppState.requestGrantOrg.value
    // Acts once per request: it writes null at the end, and the rerun with null does nothing. For
    // example, 7 switches to the organisations tab and opens the new-key sheet for organisation 7
    // on requestGrantOrgHost, while 0 only switches the tab.
    LaunchedEffect(grantOrg) {
        if (grantOrg != null) {
            keysTab.value = 1
            if (grantOrg != 0) {
                newKeyOrgId.value = grantOrg
                newKeyOrgHost.value = AppState.requestGrantOrgHost.value
                addForOrg.value = true
                showAddSheet.value = true
            }
            AppState.requestGrantOrg.value = null
        }
    }

    Column(Modifier.fillMaxSize()) {
        TabRow(selectedTabIndex = keysTab.value) {
            // Each click handler is remembered, so recompositions reuse the same instance.
            Tab(keysTab.value == 0, remember { SelectPeopleTab(keysTab) }, text = { Text(stringResource(R.string.guests_tab_people)) })
            Tab(keysTab.value == 1, remember { SelectOrgsTab(keysTab) }, text = { Text(stringResource(R.string.guests_tab_orgs)) })
            Tab(keysTab.value == 2, remember { SelectPresetsTab(keysTab) }, text = { Text(stringResource(R.string.guests_tab_presets)) })
        }
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp)) {
            when (keysTab.value) {
                0 -> {
                    // Typing only updates ownerName; nothing is stored per keystroke.
                    TextField(ownerName.value.orEmpty(), { ownerName.value = it }, Modifier.fillMaxWidth(),
                        placeholder = { Text(stringResource(R.string.owner_name_placeholder)) },
                        supportingText = { Text(stringResource(R.string.owner_name_hint)) }, singleLine = true)
                    Text(stringResource(R.string.keys_issued), style = MaterialTheme.typography.titleMedium)
                    // Keys with an organisation are listed under their organisation instead.
                    val keys = AppState.hostKeys.filter { it.orgId == null }
                    if (keys.isEmpty()) Text(stringResource(R.string.guests_empty), style = MaterialTheme.typography.bodySmall)
                    keys.forEach { k -> KeyRow(k, editingKey, scope, snack, secureShare, messageKey, confirmDeleteKey) }
                    Spacer(Modifier.height(12.dp))
                    // Clears the organisation choice, so the sheet issues a personal key.
                    Button(onClick = { addForOrg.value = false; newKeyOrgId.value = null; showAddSheet.value = true },
                        modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.guests_add)) }
                    // Links made for passed-on keys open the same share dialog through
                    // secureShare.
                    PassOnSection(snack, { link -> secureShare.value = link }, true)
                }
                1 -> {
                    if (AppState.knownOrgs.isEmpty()) Text(stringResource(R.string.guests_orgs_empty))
                    AppState.knownOrgs.forEach { org ->
                        val orgKeys = AppState.hostKeys.filter { it.orgId == org.id && it.host == org.host }
                        Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                            OrgLogo(org)
                            Spacer(Modifier.width(12.dp))
                            Column(Modifier.weight(1f)) {
                                Text(org.name, style = MaterialTheme.typography.titleMedium)
                                Text(stringResource(R.string.guests_org_keys_count, orgKeys.size), style = MaterialTheme.typography.bodySmall)
                            }
                            TextButton(onClick = {
                                addForOrg.value = true; newKeyOrgId.value = org.id; newKeyOrgHost.value = org.host
                                showAddSheet.value = true
                            }) { Text(stringResource(R.string.guests_add_org)) }
                            // Only asks for confirmation; the confirmDeleteOrg dialog further down
                            // runs DeleteOrgAction.
                            IconButton(onClick = ConfirmDeleteOrg(org, confirmDeleteOrg)) {
                                Icon(Icons.Filled.Delete, stringResource(R.string.guests_org_delete))
                            }
                        }
                        orgKeys.forEach { k -> KeyRow(k, editingKey, scope, snack, secureShare, messageKey, confirmDeleteKey) }
                    }
                }
                else -> {
                    // Preset: the access a new key gives to each object unless set per object.
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(stringResource(R.string.guests_access_title), Modifier.weight(1f))
                        // Id 0 with an empty label routes to the preset branch of the access sheet
                        // below.
                        ObjectAccessIcon { accessFor.value = Triple(0, "", true) }
                    }
                }
            }
        }
    }

    // Shown whenever the flag is set, whichever tab set it.
    if (showAddSheet.value) {
        NewKeySheet(scope, snack, newKeyOrgId, newKeyOrgHost, addForOrg, showAddSheet, secureShare, newKeyAccess, accessFor,
            guestBleTplFor, bleTtlFor)
    }
    editingKey.value?.let { k ->
        KeyEditorSheet(k, scope, editingKey, editAccess, accessFor, callCfgFor, guestTplFor, guestBleTplFor, bleTtlFor)
    }
    // Example: from the preset tab with no sheet open, id 0 edits Prefs.defaultObjAccess directly.
    // Otherwise the open sheet decides the draft map. The current value is that draft's entry,
    // else the edited key's saved access, else the preset, and a choice adds or replaces only that
    // id's entry.
    accessFor.value?.let { (id, label, nativeOnlyEditable) ->
        val inEditor = editingKey.value != null
        // Which draft receives access choices depends only on whether the editor is open.
        val target = if (inEditor) editAccess else newKeyAccess
        if (id == 0 && !inEditor && !showAddSheet.value) {
            ObjectAccessSheet(stringResource(R.string.guests_tab_presets), Prefs.defaultObjAccess, nativeOnlyEditable, OWNER_MAX_DEPTH,
                OWNER_MAX_POOL, { accessFor.value = null }, { a -> Prefs.setDefaultObjAccess(a) })
        } else {
            val current = target.value[id] ?: editingKey.value?.access?.get(id) ?: Prefs.defaultObjAccess
            ObjectAccessSheet(label, current, nativeOnlyEditable, OWNER_MAX_DEPTH, OWNER_MAX_POOL, { accessFor.value = null },
                { a -> target.value = target.value + (id to a) })
        }
    }
    // An object missing from hostNumbers is treated as type call.
    callCfgFor.value?.let { t ->
        GuestCallEditor(keyHost = t.host, keyId = t.keyId, numId = t.objId, objectLabel = t.label,
            objectType = AppState.hostNumbers.firstOrNull { it.id == t.objId }?.type ?: "call",
            onDismiss = { callCfgFor.value = null })
    }
    guestTplFor.value?.let { t ->
        AutomationSheet(t.label, keyHost = t.host, keyId = t.keyId, numId = t.objId, onDismiss = { guestTplFor.value = null })
    }
    // The same AutomationSheet serves BLE objects, with bleId set to the object id.
    guestBleTplFor.value?.let { t ->
        AutomationSheet(t.label, keyHost = t.host, keyId = t.keyId, numId = t.objId, bleId = t.objId,
            onDismiss = { guestBleTplFor.value = null })
    }
    bleTtlFor.value?.let { t ->
        val idx = remember(t) { mutableStateOf(BLE_TTL_LEVELS.indexOf(Prefs.getBleTokenTtl(t.host, t.keyId, t.objId)).coerceAtLeast(0)) }
        AlertDialog(onDismissRequest = { bleTtlFor.value = null },
            title = { Text(stringResource(R.string.guest_key_ttl_title)) },
            text = {
                Column {
                    Text(t.label)
                    // steps = size - 2 gives one stop per level: with 5 levels, the range 0..4 has
                    // 3 inner steps, so the positions are 0 to 4.
                    Slider(idx.value.toFloat(), BleTokenTtlChange(t.host, t.keyId, t.objId, idx),
                        valueRange = 0f..BLE_TTL_LEVELS.lastIndex.toFloat(), steps = BLE_TTL_LEVELS.size - 2)
                    Text(stringResource(R.string.guest_key_ttl_note), style = MaterialTheme.typography.bodySmall)
                }
            },
            confirmButton = { TextButton(onClick = { bleTtlFor.value = null }) { Text(stringResource(R.string.btn_done)) } })
    }
    // Both dismiss paths share ClearConfirmDeleteKey; only the confirm button calls
    // revokeKeyAction.
    confirmDeleteKey.value?.let { k ->
        AlertDialog(onDismissRequest = ClearConfirmDeleteKey(confirmDeleteKey),
            confirmButton = { TextButton(onClick = revokeKeyAction(scope, k, confirmDeleteKey, snack, ctx)) {
                Text(stringResource(R.string.btn_delete)) } },
            dismissButton = { TextButton(onClick = ClearConfirmDeleteKey(confirmDeleteKey)) { Text(stringResource(R.string.btn_cancel)) } },
            text = { Text(k.label) })
    }
    confirmDeleteOrg.value?.let { org ->
        val orgKeys = AppState.hostKeys.filter { it.orgId == org.id && it.host == org.host }
        AlertDialog(onDismissRequest = DismissDeleteOrg(confirmDeleteOrg),
            confirmButton = { TextButton(onClick = DeleteOrgAction(orgKeys, org, ctx, scope, confirmDeleteOrg, snack)) {
                Text(stringResource(R.string.btn_delete)) } },
            dismissButton = { TextButton(onClick = DismissDeleteOrg(confirmDeleteOrg)) { Text(stringResource(R.string.btn_cancel)) } },
            title = { Text(stringResource(R.string.guests_org_delete)) },
            text = { Text(org.name) })
    }
    messageKey.value?.let { k ->
        MessageSheet(k.label, k.id, { messageKey.value = null }, snack,
            { plain -> Prefs.getKeyGuestKey(k.host, k.id)?.let { Crypto.encryptString(it, plain) } },
            { cipher ->
                val r = Api.messageSendOwned(k.id, cipher)
                // A non-blank error in the reply is thrown as an IllegalStateException back to the
                // sheet.
                if (r.optString("error").isNotBlank()) throw IllegalStateException(r.optString("error"))
            })
    }
    secureShare.value?.let { url -> ShareDialog(url, secureShare, qrFullscreen, snack) }
    qrFullscreen.value?.let { url ->
        Dialog(onDismissRequest = ClearQrFullscreen(qrFullscreen), properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Surface(Modifier.fillMaxSize(), color = Color.White) {
                Column(Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    // Encoded once per link, not on every recomposition.
                    val qr = remember(url) { qrBitmap(url) }
                    Image(qr, stringResource(R.string.guests_share_qr_title), Modifier.fillMaxWidth().aspectRatio(1f))
                    Text(stringResource(R.string.guests_share_qr_hint), color = Color.Black)
                    TextButton(onClick = ClearQrFullscreen(qrFullscreen)) { Text(stringResource(R.string.guests_qr_close)) }
                }
            }
        }
    }
}

// The link as a QR code, black on white.
private fun qrBitmap(text: String, size: Int = 512): ImageBitmap {
    // The encoder scales the code to fill size by size pixels.
    val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
    // Row-major pixels: index i is column i % size and row i / size. With size 512, i = 513 is the
    // pixel at 1,1.
    val px = IntArray(size * size) { i -> if (m[i % size, i / size]) android.graphics.Color.BLACK else android.graphics.Color.WHITE }
    return Bitmap.createBitmap(px, size, size, Bitmap.Config.ARGB_8888).asImageBitmap()
}

// One issued key: label and objects; a tap opens its action row.
@Composable
private fun KeyRow(k: HostKeyInfo, editingKey: MutableState<HostKeyInfo?>, scope: kotlinx.coroutines.CoroutineScope,
        snack: (String) -> Unit, secureShare: MutableState<String?>, messageKey: MutableState<HostKeyInfo?>,
        confirmDeleteKey: MutableState<HostKeyInfo?>) {
    val ctx = LocalContext.current
    // Keyed on host and id, so another key shown in this slot starts closed.
    var open by remember(k.host, k.id) { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Column(Modifier.fillMaxWidth().clickable { open = !open }) {
            Text(k.label, style = MaterialTheme.typography.titleMedium)
            // Counts number objects and BLE objects together.
            Text(stringResource(R.string.guests_objects_count, k.numberIds.size + k.bleIds.size),
                style = MaterialTheme.typography.bodySmall)
            // Pending keys get a not-synced line, and mode off marks the key as paused.
            if (k.pending) Text(stringResource(R.string.guests_key_not_synced), style = MaterialTheme.typography.bodySmall)
            if (k.mode == "off") Text(stringResource(R.string.guest_key_paused), style = MaterialTheme.typography.bodySmall)
        }
        AnimatedVisibility(open) {
            // KeyRowContent is built with the key's plain value from Prefs, then invoked with the
            // AnimatedVisibility scope.
            KeyRowContent(k, Prefs.getKeyPlain(k.host, k.id), editingKey, scope, ctx, snack, secureShare, messageKey,
                confirmDeleteKey)(this)
        }
    }
}

// Share dialog of a key link: share, copy, QR.
@Composable
private fun ShareDialog(url: String, secureShare: MutableState<String?>, qrFullscreen: MutableState<String?>,
        snack: (String) -> Unit) {
    val ctx = LocalContext.current
    // Resolved here because stringResource works only during composition, not inside onClick.
    val copiedMsg = stringResource(R.string.guests_key_copied)
    AlertDialog(onDismissRequest = { secureShare.value = null },
        title = { Text(stringResource(R.string.guests_share_step1_title)) },
        text = {
            Column {
                Text(stringResource(R.string.guests_share_step1_hint))
                Spacer(Modifier.height(8.dp))
                SelectionContainer { Text(url, style = MaterialTheme.typography.bodySmall) }
                Row {
                    // The copier is built and called in the same click, with the clip label key.
                    TextButton(onClick = { CopyToClipboard(ctx, snack, copiedMsg)("key", url) }) { Text(stringResource(R.string.btn_copy)) }
                    TextButton(onClick = ShareKeyAction(ctx, "", url)) { Text(stringResource(R.string.btn_share)) }
                    TextButton(onClick = { qrFullscreen.value = url }) { Text(stringResource(R.string.guests_share_qr_title)) }
                }
            }
        },
        confirmButton = { TextButton(onClick = { secureShare.value = null }) { Text(stringResource(R.string.btn_close)) } })
}

// Sheet for a new key: label, welcome text, objects and their access.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun NewKeySheet(scope: kotlinx.coroutines.CoroutineScope, snack: (String) -> Unit, newKeyOrgId: MutableState<Int?>,
        newKeyOrgHost: MutableState<String?>, addForOrg: MutableState<Boolean>, showAddSheet: MutableState<Boolean>,
        secureShare: MutableState<String?>, newKeyAccess: MutableState<Map<Int, ObjAccess>>,
        accessFor: MutableState<Triple<Int, String, Boolean>?>, guestBleTplFor: MutableState<TplTarget?>,
        bleTtlFor: MutableState<TplTarget?>) {
    // These drafts live in the sheet and reset whenever it leaves composition.
    val ctx = LocalContext.current
    val defaultName = stringResource(R.string.guests_default_name)
    val issueTappedAt = remember { mutableStateOf(0L) }
    val newKeyLabel = remember { mutableStateOf("") }
    val newKeyWelcome = remember { mutableStateOf("") }
    val newKeyNumbers = remember { mutableStateOf<Set<Int>>(emptySet()) }
    val newKeyBles = remember { mutableStateOf<Set<Int>>(emptySet()) }
    val draftKeyId = remember { mutableStateOf<Int?>(null) }
    // A snapshot list, so the rows below and the issue action see the same numbers.
    val numbers = AppState.hostNumbers.toList()
    // autoCreateDraft is called only when a BLE automation or TTL editor is opened; a null result
    // becomes key id 0.
    val autoCreateDraft = GuestsScreenAutoCreateDraft(draftKeyId, newKeyNumbers, newKeyOrgId, newKeyLabel, defaultName,
        newKeyWelcome, newKeyBles, numbers, newKeyAccess)
    ModalBottomSheet(onDismissRequest = { showAddSheet.value = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 32.dp).verticalScroll(rememberScrollState())) {
            Text(stringResource(if (addForOrg.value) R.string.guests_add_org else R.string.guests_add),
                style = MaterialTheme.typography.titleLarge)
            // Organisation keys get no label or welcome fields.
            if (newKeyOrgId.value == null) {
                TextField(newKeyLabel.value, GuestsScreenEditLabel(newKeyLabel), Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.guests_name_label)) }, placeholder = { Text(defaultName) })
                TextField(newKeyWelcome.value, GuestsScreenEditWelcome(newKeyWelcome), Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.guests_welcome_label)) })
            }
            Text(stringResource(R.string.guests_objects_allowed), style = MaterialTheme.typography.titleSmall)
            // The hint appears only when there are neither numbers nor BLE objects.
            if (numbers.isEmpty() && AppState.bleObjects.isEmpty()) Text(stringResource(R.string.guests_no_objects_first))
            // Number rows offer no automation or TTL icon in this sheet.
            numbers.forEach { n ->
                ObjectRow(n.label, n.id in newKeyNumbers.value, GuestsScreenNumCheck(n, newKeyNumbers),
                    GuestsScreenNumToggle(n.id in newKeyNumbers.value, n, newKeyNumbers), GuestsScreenAccessSelect(n, accessFor))
            }
            // A blank BLE label falls back to the default name string.
            AppState.bleObjects.toList().forEach { b ->
                ObjectRow(b.label.ifBlank { stringResource(R.string.ble_object_default) }, b.id in newKeyBles.value,
                    BleSelectionToggle(b, newKeyBles), GuestsScreenBleToggle(b.id in newKeyBles.value, b, newKeyBles),
                    AccessForSelectAction(b, ctx, accessFor),
                    GuestBleTplSelectAction({ autoCreateDraft() ?: 0 }, b, ctx, guestBleTplFor),
                    BleTtlSelectAction({ autoCreateDraft() ?: 0 }, b, ctx, bleTtlFor))
            }
            Spacer(Modifier.height(12.dp))
            // A key needs at least one object.
            Button(onClick = IssueKeyAction(scope, issueTappedAt, newKeyOrgId, newKeyLabel, defaultName, newKeyNumbers,
                    newKeyWelcome, newKeyBles, newKeyAccess, draftKeyId, numbers, snack, ctx, newKeyOrgHost, addForOrg,
                    showAddSheet, secureShare),
                enabled = (newKeyNumbers.value + newKeyBles.value).isNotEmpty(), modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.btn_add))
            }
        }
    }
}

// Editor of an issued key: label, welcome text, objects with video, access, call and automation.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun KeyEditorSheet(k: HostKeyInfo, scope: kotlinx.coroutines.CoroutineScope, editingKey: MutableState<HostKeyInfo?>,
        editAccess: MutableState<Map<Int, ObjAccess>>, accessFor: MutableState<Triple<Int, String, Boolean>?>,
        callCfgFor: MutableState<TplTarget?>, guestTplFor: MutableState<TplTarget?>, guestBleTplFor: MutableState<TplTarget?>,
        bleTtlFor: MutableState<TplTarget?>) {
    val ctx = LocalContext.current
    // All drafts are keyed on k, so opening a different key resets them.
    val editLabel = remember(k) { mutableStateOf(k.label) }
    val editWelcome = remember(k) { mutableStateOf(Prefs.getKeyWelcome(k.host, k.id)) }
    val editNums = remember(k) { mutableStateOf(k.numberIds.toSet()) }
    // BLE sharing is read per object from Prefs, not from the key record.
    val editBles = remember(k) { mutableStateOf(AppState.bleObjects.filter { Prefs.isBleSharedToKey(k.host, k.id, it.id) }.map { it.id }.toSet()) }
    // Map of number id to video permission, as changed in this sheet.
    val editStream = remember(k) { mutableStateOf<Map<Int, Boolean>>(emptyMap()) }
    // Loads the key's saved access into the shared draft each time another key opens; the access
    // routing in GuestsScreen reads it there.
    LaunchedEffect(k) { editAccess.value = k.access }
    val numbers = AppState.hostNumbers.toList()
    ModalBottomSheet(onDismissRequest = { editingKey.value = null },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 32.dp).verticalScroll(rememberScrollState())) {
            Text(stringResource(R.string.guests_edit_desc), style = MaterialTheme.typography.titleLarge)
            TextField(editLabel.value, GuestsScreenEditLabel(editLabel), Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.guests_name_label)) })
            // As when issuing, organisation keys have no welcome text.
            if (k.orgId == null) {
                TextField(editWelcome.value, GuestsScreenEditWelcome(editWelcome), Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.guests_welcome_label)) })
            }
            Text(stringResource(R.string.guests_objects_allowed), style = MaterialTheme.typography.titleSmall)
            numbers.forEach { n ->
                val on = n.id in editNums.value
                ObjectRow(n.label, on, GuestsScreenNumCheck(n, editNums), GuestsScreenNumToggle(on, n, editNums),
                    GuestsScreenAccessSelect(n, accessFor),
                    GuestsScreenGuestTplSelect(k, n, guestTplFor))
                // Video and call settings appear only for objects that are still checked.
                if (on) Row(Modifier.fillMaxWidth().padding(start = 48.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.guests_grant_video), Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                    // Falls back to the stored permission until the switch is moved.
                    Switch(editStream.value[n.id] ?: Prefs.getAllowGuestStream(k.host, k.id, n.id),
                        GuestsScreenStreamToggle(n, editStream))
                    IconButton(onClick = GuestsScreenCallCfgSelect(k, n, callCfgFor)) {
                        Icon(Icons.Outlined.Call, stringResource(R.string.guests_call_cfg_desc))
                    }
                }
            }
            AppState.bleObjects.toList().forEach { b ->
                ObjectRow(b.label.ifBlank { stringResource(R.string.ble_object_default) }, b.id in editBles.value,
                    BleSelectionToggle(b, editBles), GuestsScreenBleToggle(b.id in editBles.value, b, editBles), SetAccessTarget(b, ctx, accessFor), SetGuestBleTplTarget(k, b, ctx, guestBleTplFor),
                    SetBleTtlTarget(k, b, ctx, bleTtlFor))
            }
            Spacer(Modifier.height(12.dp))
            // A key keeps a name and at least one object.
            Button(onClick = GuestsSaveAction(k, scope, editNums, editLabel, editStream, editBles, k.orgId != null, editWelcome,
                    numbers, editAccess, editingKey),
                enabled = editLabel.value.isNotBlank() && (editNums.value + editBles.value).isNotEmpty(),
                modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.btn_save)) }
        }
    }
}

// An object of a key: checkbox, name, access and (optional) automation.
@Composable
private fun ObjectRow(label: String, checked: Boolean, onCheck: (Boolean) -> Unit, onRowClick: () -> Unit,
        onAccess: () -> Unit, onAutomation: (() -> Unit)? = null, onTtl: (() -> Unit)? = null) {
    // Row tap and checkbox have separate handlers: onRowClick gets its state from the caller, and
    // onCheck gets the new checkbox value.
    Row(Modifier.fillMaxWidth().clickable(onClick = onRowClick), verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked, onCheck)
        Text(label, Modifier.weight(1f))
        // Extra icons show only for checked objects, and the automation and TTL icons only when
        // their handler is given.
        if (checked) {
            ObjectAccessIcon(onAccess)
            if (onAutomation != null) IconButton(onClick = onAutomation) {
                Icon(Icons.Outlined.Settings, stringResource(R.string.guests_automation_desc))
            }
            if (onTtl != null) IconButton(onClick = onTtl) {
                Icon(Icons.Outlined.Timer, stringResource(R.string.guest_key_ttl_title))
            }
        }
    }
}
