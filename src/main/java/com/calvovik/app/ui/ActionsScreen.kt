package com.calvovik.app.ui

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.calvovik.app.R
import com.google.accompanist.drawablepainter.rememberDrawablePainter
import com.calvovik.app.ble.BleFire
import com.calvovik.app.ble.BleTexts
import com.calvovik.app.data.Action
import com.calvovik.app.data.ActionState
import com.calvovik.app.data.AppState
import com.calvovik.app.host.Calls
import com.calvovik.app.host.HostService
import com.calvovik.app.net.Api
import com.calvovik.app.store.Prefs
import com.calvovik.app.ui.components.AVATAR_PRESET_DRAWABLES
import com.calvovik.app.ui.components.DismissConfirm
import com.calvovik.app.ui.components.FireCallOnConfirm
import com.calvovik.app.ui.components.OpenPositionCorners
import com.calvovik.app.ui.components.RemoveInlineStatus
import com.calvovik.app.ui.components.StreamEnableIcon
import com.calvovik.app.ui.components.StreamPanel
import com.calvovik.app.ui.components.StreamToggle
import com.calvovik.app.ui.components.avatarPresetIndex
import com.calvovik.app.ui.components.fireCallNow
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * Вкладка 0: свои объекты и объекты полученных ключей; нажатие открывает.
 * Нажатие виджета (AppState.pendingWidgetFire) срабатывает здесь один раз.
 */
@Composable
fun ActionsScreen(snack: (String) -> Unit) {
    val ctx = LocalContext.current
    AppState.overridesVersion.value
    val actions = AppState.computeActions()
    val widgetFire = AppState.pendingWidgetFire.value
    LaunchedEffect(widgetFire) {
        val a = actions.firstOrNull { it.key == widgetFire } ?: return@LaunchedEffect
        AppState.pendingWidgetFire.value = null
        // A widget tap older than a minute (the app was locked or slow) no longer fires.
        if (System.currentTimeMillis() - AppState.pendingWidgetFireAt < 60_000L)
            fireCallNow(a, ctx.getString(R.string.action_request_sent), ctx, false) { fireAction(ctx, a) }
    }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { Spacer(Modifier.size(2.dp)) }
        items(actions, key = { it.key }) { ActionCard(it) }
    }
}

@Composable
private fun ActionCard(action: Action) {
    val ctx = LocalContext.current
    val gid = action.guestLocalId
    val override = Prefs.getOverride(action.key)
    val template = remember(action.key) {
        if (gid != null) Prefs.getIncomingTemplate(gid, action.numberId)
        else if (action.numberType == "ble") Prefs.getBleTemplate(action.numberId) else Prefs.getGuestTemplate("", 0, action.numberId)
    }
    val snapCfg = remember(action.key) {
        (if (gid != null) Prefs.getIncomingSnapshot(gid, action.numberId) else Prefs.getSnapshot(action.numberId))?.takeIf { it.enabled }
    }
    val confirmOpen = remember { mutableStateOf(false) }
    val streamOpen = remember { mutableStateOf(false) }
    val streamTick = remember { mutableStateOf(0) }
    val sentMsg = stringResource(R.string.action_request_sent)
    val corridorMode = template?.geoMode == "route"
    val onCall = remember(action) { { fireAction(ctx, action) } }
    val position = AppState.objectStates[action.key]?.position
    val status = AppState.inlineStatuses[action.key]
    // The status leaves when it expires.
    LaunchedEffect(status) {
        if (status == null) return@LaunchedEffect
        delay(status.expiresAtMs - System.currentTimeMillis())
        if (AppState.inlineStatuses[action.key] == status) RemoveInlineStatus(action)()
    }
    ElevatedCard(
        { if (template?.requireConfirmation == true) confirmOpen.value = true else fireCallNow(action, sentMsg, ctx, corridorMode, onCall) },
        Modifier.fillMaxWidth().alpha(if (action.state == ActionState.READY) 1f else 0.6f),
    ) {
        Box {
            if (position?.openish == true) OpenPositionCorners(Modifier.matchParentSize(), MaterialTheme.colorScheme.primary)
            Column(Modifier.padding(14.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Image(rememberDrawablePainter(ctx.getDrawable(AVATAR_PRESET_DRAWABLES[avatarPresetIndex(override.second) ?: 0])), null, Modifier.size(40.dp))
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(override.first ?: action.originalLabel, style = MaterialTheme.typography.titleMedium)
                        Text(
                            listOfNotNull(action.sourceLabel.ifBlank { null }, position?.name?.lowercase(), action.lastSeenAt).joinToString(" · "),
                            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    if (snapCfg != null) IconButton(remember(action) { StreamToggle(ctx, action, snapCfg, streamOpen) }) {
                        StreamEnableIcon(MaterialTheme.colorScheme.primary)
                    }
                }
                if (status != null) AssistChip(RemoveInlineStatus(action), { Text(status.text) })
                AnimatedVisibility(streamOpen.value) { StreamPanel(snapCfg, action, streamTick, ctx) }
            }
        }
    }
    if (confirmOpen.value) AlertDialog(
        DismissConfirm(confirmOpen),
        { TextButton(FireCallOnConfirm(confirmOpen, action, sentMsg, ctx, corridorMode, onCall)) { Text(stringResource(R.string.btn_call)) } },
        dismissButton = { TextButton(DismissConfirm(confirmOpen)) { Text(stringResource(R.string.btn_cancel)) } },
        title = { Text(override.first ?: action.originalLabel) },
        text = { Text(stringResource(R.string.action_tap_to_call)) },
    )
}

// Fires one action by its source; returns an error text, blank when it went out.
private fun fireAction(ctx: Context, a: Action): String {
    val gid = a.guestLocalId
    return when {
        gid != null && a.numberType == "ble" ->
            bleResult(ctx, BleFire.runGuest(ctx, AppState.guestBleObjects.first { it.localKeyId == gid && it.bleId == a.numberId }), "g:$gid:${a.numberId}")
        gid != null -> HostService.instance?.guestConn(gid)?.let { it.sendCall(a.numberId); "" }
            ?: ctx.getString(R.string.guest_call_error)
        a.numberType == "ble" -> bleResult(ctx, BleFire.run(ctx, AppState.bleObjects.first { it.id == a.numberId }), "o:${a.numberId}")
        a.numberType == "webhook" -> {
            val (url, secret) = Prefs.getWebhook(a.key) ?: return ctx.getString(R.string.webhook_not_configured)
            val body = JSONObject().put("secret", secret).put("action", if (Prefs.getWhToggle(a.numberId)) "toggle" else "open")
            val code = Api.postRawCode(url, body).first
            if (code in 200..299) "" else ctx.getString(R.string.webhook_failed, code)
        }
        else -> {
            val phone = Prefs.getLocalPhone(a.numberId) ?: a.phone
            if (phone.isNullOrBlank()) ctx.getString(R.string.call_no_number)
            else if (Calls.place(ctx, phone, Prefs.getNumberHangup(a.numberId).takeIf { it > 0 } ?: -1)) "" else ctx.getString(R.string.action_no_call_perm)
        }
    }
}

// A failure shows the lock's own answer when it gave one (BleFire keeps it under the object's key).
private fun bleResult(ctx: Context, o: BleFire.Outcome, key: String): String {
    val code = BleFire.lastCode.remove(key)
    return if (o == BleFire.Outcome.OK) "" else code?.let { BleTexts.forCode(ctx, it)?.first } ?: ctx.getString(R.string.ble_err_connect)
}
