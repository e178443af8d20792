/*
 * Lists the objects this user holds as a guest and lets them pass those objects on to others,
 * create such passed keys, edit them, message their holder and delete them. Sources are built from
 * held guests. `reload` polls each source's server on the IO dispatcher and groups delegation
 * children and open "new" invites into keys by their grp value, then posts the keys and a
 * per-source allowance map back on Main. `PassSheet` turns picked objects and their access into
 * `create` or `edit` calls; both go through `ok`, and a reload follows. Dialog and sheet state
 * lives in remembered vars of `PassOnSection`.
 */
package com.calvovik.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.calvovik.app.R
import com.calvovik.app.data.AppState
import com.calvovik.app.data.ObjAccess
import com.calvovik.app.data.PassJournal
import com.calvovik.app.host.HostService
import com.calvovik.app.net.Api
import com.calvovik.app.store.Crypto
import com.calvovik.app.store.Prefs
import com.calvovik.app.ui.components.clickableNoRipple
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Passing held objects on to third parties: each passed key groups one
// delegation per source account and is shared as one link.

@Composable
fun PassOnSection(snack: (String) -> Unit, onShare: (String) -> Unit, otherSection: Boolean) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The value is read and discarded. Its only effect is the read itself, which ties
    // recomposition to it when it is snapshot state.
    AppState.actionOrderVersion.value
    // Sources = everything actually held (numbers + BLE objects).
    val guests = Prefs.guestKeys
    // Guests with an incoming depth of zero are left out, so their objects never appear here.
    val held = AppState.guests.filter { Prefs.getIncomingDepth(it.localId) > 0 }
    val sources = held.mapNotNull { g ->
        val gk = guests.firstOrNull { it.localId == g.localId } ?: return@mapNotNull null
        PassSource(g.localId, gk.key, gk.host, g.hostLabel,
            g.numbers.map { it.id to it.label }, Prefs.getIncomingBleObjects(g.localId).map { it.bleId to it.label })
    }
    // The section draws nothing when no source is held. This return comes before the remember
    // calls, so their state is dropped while it holds and starts fresh once sources appear again.
    if (sources.isEmpty()) return
    var passed by remember { mutableStateOf<List<PassedKey>>(emptyList()) }
    // Keyed by source localId, then object id. Filled by reload from each response's "objects"
    // array.
    var allow by remember { mutableStateOf<Map<Int, Map<Int, PassAllow>>>(emptyMap()) }
    var sheet by remember { mutableStateOf(false) }
    var editGrp by remember { mutableStateOf<String?>(null) } // null = create flow
    // A non-null value opens the message sheet for that key. `deleteTarget` below does the same
    // for the delete dialog.
    var messageKey by remember { mutableStateOf<PassedKey?>(null) }
    var deleteTarget by remember { mutableStateOf<PassedKey?>(null) }

    // Share link of a key; null while its fragment key isn't stored.
    fun linkOf(k: PassedKey): String? {
        val wk = Prefs.getPassedWk(k.grp) ?: return null
        return "https://" + k.host + "/i/" + k.grp + "#" + wk
    }

    // A change in the source ids or in passOnVersion restarts the effect and starts a new reload.
    // Reload launches its job in the composition scope rather than the effect's scope.
    LaunchedEffect(sources.map { it.localId }, AppState.passOnVersion.value) {
        reload(scope, sources, ctx, { passed = it }, { allow = it })
    }

    // The heading is shown only when another section sits above this one and at least one key
    // exists.
    if (otherSection && passed.isNotEmpty()) {
        Spacer(Modifier.height(24.dp))
        Text(stringResource(R.string.delegate_create), style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(4.dp))
    }
    passed.forEach { k ->
        var open by remember(k.grp) { mutableStateOf(false) }
        ElevatedCard(Modifier.fillMaxWidth().padding(vertical = 6.dp), shape = RoundedCornerShape(20.dp)) {
            Column(Modifier.padding(16.dp)) {
                Row(Modifier.fillMaxWidth().clickableNoRipple { open = !open }, verticalAlignment = Alignment.CenterVertically) {
                    Surface(shape = CircleShape, color = MaterialTheme.colorScheme.primaryContainer) {}
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(Prefs.getPassedName(k.grp) ?: stringResource(R.string.guests_default_name),
                            style = MaterialTheme.typography.titleMedium)
                        // Sums ids over all parts. Example: one part with 2 numbers and 1 BLE
                        // object plus one part with 1 number shows 4.
                        Text(stringResource(R.string.guests_objects_count,
                            k.parts.sumOf { p -> p.numberIds.size + p.bleIds.size }),
                            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                        // Awaiting: a delivered part that isn't ready yet or still has
                        // unconfirmed objects.
                        val awaiting = k.parts.any { it.childId != null && (!it.ready ||
                            (it.numberIds + it.bleIds).any { id -> id !in it.confirmed }) }
                        // When the key is not accepted, the "new" text wins over the awaiting
                        // text.
                        if (!k.accepted || awaiting) {
                            Text(stringResource(
                                if (!k.accepted) R.string.delegate_state_new
                                else R.string.guests_key_awaiting_bundle),
                                color = MaterialTheme.colorScheme.tertiary, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    Icon(if (open) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore, null,
                        Modifier.size(22.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                AnimatedVisibility(visible = open) {
                    Column(Modifier.padding(top = 12.dp)) {
                        // The link is null until a fragment value is stored for this grp. In that
                        // case only the network error text is shown.
                        Button(onClick = {
                            val link = linkOf(k)
                            if (link != null) onShare(link) else snack(ctx.getString(R.string.network_error))
                        }, modifier = Modifier.fillMaxWidth()) {
                            Text(stringResource(R.string.delegate_share)) }
                        // editGrp is set before the sheet opens so that the sheet can look up this
                        // key in `passed`.
                        TextButton(onClick = { editGrp = k.grp; sheet = true }, modifier = Modifier.fillMaxWidth()) {
                            Text(stringResource(R.string.guests_access_title)) }
                        Button(onClick = { messageKey = k }, modifier = Modifier.fillMaxWidth()) {
                            Text(stringResource(R.string.delegate_msg_send)) }
                        TextButton(onClick = { deleteTarget = k }, colors = ButtonDefaults.textButtonColors(
                            contentColor = MaterialTheme.colorScheme.error), modifier = Modifier.fillMaxWidth()) {
                            Text(stringResource(R.string.btn_delete)) }
                    }
                }
            }
        }
    }
    // The create button appears only if some object of some source has depth at least 1 and pool
    // at least 1. Example: depth 1 with pool 0 everywhere hides it.
    if (allow.values.any { per -> per.values.any { it.depth >= 1 && it.poolLeft >= 1 } }) {
        Spacer(Modifier.height(if (passed.isEmpty() && otherSection) 8.dp else 16.dp))
        Button(onClick = { editGrp = null; sheet = true }, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.delegate_create))
        }
    }
    if (sheet) {
        // This is null in the create flow. It is also null when a reload has removed the key, and
        // then the sheet behaves as create.
        val edit = passed.find { it.grp == editGrp }
        // On success the sheet closes and reloads. A link is shared only when one comes back,
        // which `create` can return and `edit` never does.
        PassSheet(sources, edit, allow, { sheet = false }, { link ->
            sheet = false; reload(scope, sources, ctx, { passed = it }, { allow = it })
            if (link != null) onShare(link)
        }, snack)
    }
    messageKey?.let { key ->
        val gpub = key.parts.firstOrNull { it.guestPub != null }?.guestPub
        val src = key.parts.firstOrNull { it.childId != null }
            ?.let { p -> sources.firstOrNull { it.localId == p.src } }
        MessageSheet(Prefs.getPassedName(key.grp) ?: stringResource(R.string.guests_default_name),
            -(key.parts.firstOrNull { it.childId != null }?.childId ?: 0),
            { messageKey = null }, snack,
            { plain ->
                if (gpub == null) null else {
                    val msgKey = Crypto.generateKey()
                    Crypto.sealKey(gpub, msgKey) + "|" + Crypto.encryptString(msgKey, plain)
                }
            },
            { cipher ->
                val s = src ?: throw IllegalStateException("no source")
                val r = Api.keyDelegateMessage(s.userKey, Prefs.fpForKey(s.userKey), key.grp, cipher, s.host)
                if (r.optString("error").isNotBlank()) throw IllegalStateException(r.optString("error")) })
    }
    deleteTarget?.let { key ->
        AlertDialog(onDismissRequest = { deleteTarget = null },
            confirmButton = { Button(onClick = {
                deleteTarget = null
                scope.launch(Dispatchers.IO) {
                    // Delete is an edit with an empty selection: each source's delivered child is
                    // edited to nothing and an invite-only source is revoked. Failures are
                    // swallowed, and the list is reloaded either way.
                    runCatching { edit(sources, key, emptyMap()) }
                    reload(scope, sources, ctx, { passed = it }, { allow = it })
                }
            }, colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)) {
                Text(stringResource(R.string.btn_delete)) } },
            dismissButton = { TextButton(onClick = { deleteTarget = null }) { Text(stringResource(R.string.btn_cancel)) } },
            title = { Text(stringResource(R.string.guests_access_title)) },
            text = { Text(stringResource(R.string.passon_delete_warning)) })
    }
}

// One poll: every source's children + open invites → grouped keys, plus the
// allowance per source.
internal fun reload(scope: kotlinx.coroutines.CoroutineScope, sources: List<PassSource>,
        ctx: android.content.Context,
        onPassed: (List<PassedKey>) -> Unit, onAllow: (Map<Int, Map<Int, PassAllow>>) -> Unit) {
    // All server calls run on IO. Results are posted once on Main after every source has been
    // tried.
    scope.launch(Dispatchers.IO) {
        // Insertion order keeps keys in the order their grp first appears across sources and
        // responses.
        val grouped = LinkedHashMap<String, MutableList<PassPart>>()
        val hosts = LinkedHashMap<String, String>()
        val allow = LinkedHashMap<Int, Map<Int, PassAllow>>()
        sources.forEach { src ->
            val r = runCatching { Api.keyDelegateList(src.userKey, Prefs.fpForKey(src.userKey), src.host) }.getOrNull() ?: return@forEach
            // The response is handed to the journal before it is parsed here.
            PassJournal.import_(ctx, src.localId, src.host, r)
            // The allowance for a source is set only when the response has an "objects" array.
            // Duplicate ids keep the last entry.
            r.optJSONArray("objects")?.let { arr ->
                allow[src.localId] = (0 until arr.length()).map { arr.getJSONObject(it) }.associate {
                    it.optInt("id") to PassAllow(it.optInt("depth"), it.optInt("pool_left")) }
            }
            val children = r.optJSONArray("children")
            for (i in 0 until (children?.length() ?: 0)) {
                val c = children!!.getJSONObject(i)
                // Children without a grp are ignored.
                val grp = c.optString("grp").ifBlank { null } ?: continue
                // Parts from several sources that share a grp merge into one key. Example: a child
                // on source 1 and an invite on source 2 with grp "g" become one key with two
                // parts.
                grouped.getOrPut(grp) { mutableListOf() }.add(
                    PassPart(src.localId, c.optInt("id"), c.ints("number_ids"), c.ints("ble_ids"),
                        c.ints("confirmed_ids").toSet(), c.optInt("ready") == 1, c.optString("guest_pub").ifBlank { null }, c.accessOf()))
                // The host is the one from the last source that reported this grp.
                hosts[grp] = src.host
            }
            val invites = r.optJSONArray("invites")
            for (i in 0 until (invites?.length() ?: 0)) {
                val iv = invites!!.getJSONObject(i)
                // Only invites with status "new" count. They become parts with a null childId, not
                // ready and with nothing confirmed.
                if (iv.optString("status") != "new") continue
                val grp = iv.optString("grp").ifBlank { null } ?: continue
                grouped.getOrPut(grp) { mutableListOf() }.add(
                    PassPart(src.localId, null, iv.ints("number_ids"), iv.ints("ble_ids"), emptySet(),
                        false, null, iv.accessOf()))
                hosts[grp] = src.host
            }
        }
        // Every grp added to `grouped` also gets a host above, so the empty fallback is not
        // reached from this loop.
        val out = grouped.map { (grp, parts) -> PassedKey(grp, hosts[grp] ?: "", parts) }
        withContext(Dispatchers.Main) { onPassed(out); onAllow(allow) }
    }
}

/**
 * Maps object id to its access from the "objects" array. A missing array gives an empty map, and a
 * duplicate id keeps its last entry.
 */
private fun JSONObject.accessOf(): Map<Int, ObjAccess> =
    optJSONArray("objects")?.let { objs ->
        (0 until objs.length()).map { objs.getJSONObject(it) }.associate {
            it.optInt("id") to ObjAccess.fromJson(it) } } ?: emptyMap()
/**
 * optInt reads non-numbers as 0, and non-positive ids are dropped. Example: [3, 0, -1, "x"] gives
 * [3]. A missing array gives an empty list.
 */
private fun JSONObject.ints(name: String) = optJSONArray(name)?.let { a ->
    (0 until a.length()).map { a.optInt(it) }.filter { it > 0 } } ?: emptyList()

// Create/edit sheet for one passed key.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PassSheet(sources: List<PassSource>, editKey: PassedKey?,
        allow: Map<Int, Map<Int, PassAllow>>, onDismiss: () -> Unit,
        onDone: (String?) -> Unit, snack: (String) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val defaultName = stringResource(R.string.guests_default_name)
    // When editing, the name is prefilled with the stored name, or with empty text if none is
    // stored.
    var name by remember { mutableStateOf(if (editKey != null) Prefs.getPassedName(editKey.grp) ?: "" else "") }
    var together by remember { mutableStateOf("") }
    // Passable objects, each (host, id, kind) only once.
    val objects = remember(sources, allow) {
        val seen = LinkedHashSet<Triple<String, Int, Boolean>>()
        sources.flatMap { s ->
            s.numbers.map { PassObj(s.localId, it.first, false) } + s.bles.map { PassObj(s.localId, it.first, true) } }
            .filter { obj ->
                val host = hostOf(sources, obj)
                // `passable` runs first, so an unpassable copy never claims the seen slot ahead of
                // a passable copy from a later source.
                passable(allow, editKey, obj) && seen.add(Triple(host, obj.id, obj.ble)) }
    }
    // An id is treated as BLE when it appears in the part's bleIds, and as a number otherwise.
    var access by remember { mutableStateOf(editKey?.parts.orEmpty().flatMap { p ->
        p.access.map { (id, a) -> PassObj(p.src, id, id in p.bleIds) to a } }.toMap()) }
    var accessFor by remember { mutableStateOf<Pair<PassObj, String>?>(null) }
    // Prefilled from every part of the edited key, delivered or not. A new key starts empty.
    var picked by remember { mutableStateOf(editKey?.parts.orEmpty().flatMap { p ->
        p.numberIds.map { PassObj(p.src, it, false) } + p.bleIds.map { PassObj(p.src, it, true) } }.toSet()) }
    var busy by remember { mutableStateOf(false) }
    // Objects on other servers than the key's are disabled.
    val lockedHost = editKey?.host?.ifBlank { null } ?: picked.firstOrNull()?.let { hostOf(sources, it) }
    val hosts = objects.map { hostOf(sources, it) }.distinct()
    ModalBottomSheet(onDismissRequest = onDismiss,
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(Modifier.padding(horizontal = 20.dp).padding(top = 20.dp, bottom = 32.dp)
                .navigationBarsPadding().imePadding().verticalScroll(rememberScrollState())) {
            Text(stringResource(if (editKey == null) R.string.delegate_create else R.string.guests_access_title),
                style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(16.dp))
            TextField(name, { name = it }, Modifier.fillMaxWidth(),
                placeholder = { Text(defaultName) },
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words),
                singleLine = true)
            if (editKey == null) { Spacer(Modifier.height(12.dp))
                TextField(together, { together = it }, Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.delegate_msg_to_both)) },
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                    minLines = 2) }
            Spacer(Modifier.height(16.dp))
            Text(stringResource(R.string.guests_objects_allowed), style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(4.dp))
            hosts.forEach { host ->
                val locked = lockedHost != null && host != lockedHost
                // Server headers appear only when objects span more than one host.
                if (hosts.size > 1) ServerGroupHeader(host)
                objects.filter { hostOf(sources, it) == host }.forEach { obj ->
                    val sel = obj in picked
                    // Uses the source's label for the object, or the unnamed text with the id when
                    // the label is missing or blank.
                    val label = sources.first { it.localId == obj.src }
                        .let { s -> (if (obj.ble) s.bles else s.numbers)
                            .firstOrNull { it.first == obj.id }?.second?.ifBlank { null }
                            ?: stringResource(R.string.object_unnamed, obj.id) }
                    Row(Modifier.fillMaxWidth().heightIn(min = 52.dp)
                            .clickable(enabled = !locked) { picked = if (sel) picked - obj else picked + obj },
                        verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(sel, { picked = if (it) picked + obj else picked - obj }, enabled = !locked)
                        Text(label, Modifier.weight(1f),
                            color = if (locked) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // Only the first delivered part of this object's source is checked.
                        val part = editKey?.parts?.firstOrNull { it.src == obj.src && it.childId != null }
                        // In the delivered part but not yet ready or confirmed there.
                        if (part != null && (if (obj.ble) part.bleIds else part.numberIds).contains(obj.id) &&
                                (!part.ready || !part.confirmed.contains(obj.id))) {
                            Text(stringResource(R.string.passon_waiting_owner),
                                color = MaterialTheme.colorScheme.tertiary, style = MaterialTheme.typography.bodySmall)
                        }
                        // The access icon appears only on selected rows.
                        if (sel) ObjectAccessIcon { accessFor = obj to label }
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            // `busy` disables the button while the call runs. It is cleared after both success and
            // failure.
            Button(onClick = { scope.launch {
                    busy = true
                    try {
                        // Objects without their own access setting get `defaultAccess`.
                        val sel = picked.associateWith { access[it] ?: defaultAccess(allow, editKey, it) }
                        val link = withContext(Dispatchers.IO) {
                            // A blank name falls back to the default name. The joint message is
                            // only sent when creating.
                            if (editKey == null) create(sources, sel, name.ifBlank { defaultName }, together)
                            else { edit(sources, editKey, sel); null }
                        }
                        onDone(link)
                    } catch (e: Exception) { snack(ctx.getString(errorText(e.message))) }
                    busy = false
                }},
                enabled = !busy && picked.isNotEmpty(), modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.delegate_create)) }
            Spacer(Modifier.height(24.dp))
        }
    }
    // The edited access is stored per object and used when the button is pressed.
    accessFor?.let { (obj, label) ->
        ObjectAccessSheet(label, access[obj] ?: defaultAccess(allow, editKey, obj), false,
            maxDepth(allow, obj), maxPool(allow, editKey, obj), { accessFor = null },
            { a -> access = access + (obj to a) })
    }
}

// Default allowance for an object without its own setting.
private fun defaultAccess(allow: Map<Int, Map<Int, PassAllow>>, editKey: PassedKey?, obj: PassObj) =
    ObjAccess(false, 0, minOf(3, maxPool(allow, editKey, obj)))
/**
 * True when any part of the key from the same source lists the id in the list matching its kind. A
 * null key gives false.
 */
private fun inKey(pk: PassedKey?, obj: PassObj) = pk?.parts.orEmpty().any { p ->
    p.src == obj.src && if (obj.ble) obj.id in p.bleIds else obj.id in p.numberIds }
/**
 * Objects already in the edited key stay passable with a pool of 0, so an edit can keep an object
 * that used the last pool unit. A missing allowance gives false.
 */
private fun passable(allow: Map<Int, Map<Int, PassAllow>>, editKey: PassedKey?, obj: PassObj) =
    allow[obj.src]?.get(obj.id)?.let { it.depth >= 1 && (it.poolLeft >= 1 || inKey(editKey, obj)) } == true
/**
 * One level below the held depth, never negative. Example: depth 3 gives 2, and a missing
 * allowance gives 0.
 */
private fun maxDepth(allow: Map<Int, Map<Int, PassAllow>>, obj: PassObj) =
    ((allow[obj.src]?.get(obj.id)?.depth ?: 1) - 1).coerceAtLeast(0)
// Objects already in the edited key may use their whole remaining pool,
// others keep one in reserve; never below 1.
private fun maxPool(allow: Map<Int, Map<Int, PassAllow>>, editKey: PassedKey?, obj: PassObj): Int {
    val poolLeft = allow[obj.src]?.get(obj.id)?.poolLeft ?: 0
    // Example: poolLeft 4 gives 3 for a new object and 4 for one already in the key. poolLeft 0
    // gives 1 either way.
    return (if (!inKey(editKey, obj)) poolLeft - 1 else poolLeft).coerceAtLeast(1)
}
/**
 * `first` throws NoSuchElementException when no source has the object's src.
 */
private fun hostOf(sources: List<PassSource>, obj: PassObj) =
    sources.first { it.localId == obj.src }.host

/**
 * Unknown or null codes all show the network error text.
 */
private fun errorText(err: String?): Int = when (err) {
    "owner_limit_reached" -> R.string.delegate_err_owner_limit
    "children_limit", "pool_exhausted" -> R.string.delegate_err_limit
    "not_allowed" -> R.string.delegate_none
    "revoked" -> R.string.press_err_paused
    else -> R.string.network_error
}
// Throws on an error response, logging it to the host service.
private fun ok(r: JSONObject): JSONObject {
    // optString returns an empty string when "error" is absent, so a response without it passes
    // through unchanged.
    val err = r.optString("error")
    if (err.isNotBlank()) {
        // With no HostService instance nothing is logged, but the exception is still thrown.
        HostService.instance?.log("pass-on err=$err")
        throw IllegalStateException(err)
    }
    return r
}

/**
 * Returns the share link, or null when the selection is empty and no POST is made.
 */
private fun create(sources: List<PassSource>, sel: Map<PassObj, ObjAccess>, name: String, together: String): String? {
    val masterKey = Crypto.generateKey() // seals the joint message; travels in the fragment
    // The base64url form of the master key is stored per grp and appended after '#' in the link.
    val wk = Crypto.base64UrlEncode(masterKey)
    // The joint message is encrypted once and sent only with the first POST.
    val plain = JSONObject().put("from", Prefs.ownerSelfLabel).put("text", together).toString()
    val tog = Crypto.encryptString(masterKey, plain)
    var url: String? = null
    var grp: String? = null
    // Example: objects from sources 1 and 2 give two POSTs. The second carries the grp returned by
    // the first, and no joint message.
    sel.entries.groupBy { it.key.src }.forEach { (srcId, part) ->
        val src = sources.first { it.localId == srcId }
        // One POST per source account; later ones join the first one's group.
        val r = ok(Api.keyDelegateCreate(src.userKey, Prefs.fpForKey(src.userKey),
            part.associate { it.key.id to it.value }, if (grp == null) null else grp,
            if (grp == null) tog else null, src.host))
        // Each POST overwrites grp and url, so the returned link uses the url from the last POST.
        grp = r.optString("grp"); url = r.optString("url")
        // Stored after each POST, so a group the server already holds keeps its link when a later
        // POST fails.
        Prefs.setPassedName(grp!!, name)
        Prefs.setPassedWk(grp!!, wk)
    }
    grp ?: return null
    // If a later POST throws, the exception leaves `create`, so no link is returned even though
    // the name and fragment value are already stored.
    return "$url#$wk" // final link = url + fragment
}

// Per key and account: edit the existing child, add a new part, or revoke the
// open invite.
private fun edit(sources: List<PassSource>, k: PassedKey, sel: Map<PassObj, ObjAccess>) {
    // Loops over every source, not only the selected ones, so a source whose objects were all
    // unpicked gets an empty edit or a revoke.
    sources.forEach { src ->
        val part = sel.entries.filter { it.key.src == src.localId }
        val mine = part.associate { it.key.id to it.value }
        val existing = k.parts.filter { it.src == src.localId }
        val openChild = existing.firstOrNull { it.childId != null }
        // Only the first delivered child of this source is edited, and it receives the full new
        // set, even when that set is empty.
        if (openChild != null) {
            ok(Api.keyDelegateEdit(src.userKey, Prefs.fpForKey(src.userKey), openChild.childId!!, mine, src.host))
        } else if (mine.isNotEmpty()) {
            ok(Api.keyDelegateCreate(src.userKey, Prefs.fpForKey(src.userKey), mine, k.grp, null, src.host))
        } else if (existing.isNotEmpty()) {
            ok(Api.keyDelegateRevoke(src.userKey, Prefs.fpForKey(src.userKey), k.grp, src.host))
        }
    }
}
