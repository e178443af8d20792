/*
 * Shows a bottom sheet of rule cards for one object's automation template and writes each change
 * back. The template is read through loadGuestTemplate, which picks the incoming, BLE or guest
 * store from isIncoming, bleId and keyId. Every edit goes through saveGuestTemplate. It re-reads
 * the stored template, applies the update, writes to the same store and bumps the refresh counter,
 * and that counter is a key of the remembered template, so the sheet reloads what was saved.
 * RuleCard draws the shared frame of each rule: switch, optional level chips, and the rule's
 * fields while it is on.
 */
package com.calvovik.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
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
import com.calvovik.app.store.Prefs
import com.calvovik.app.store.Vault
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Automation rules of one object. Own number: keyHost "", keyId 0, numId (ownerAutoForNum). Own BLE
 * object: keyId 0, numId = bleId = its id (ownerAutoForBle). Received object: isIncoming, keyId = local
 * key id, numId (guestAutoFor), plus bleId = numId for a BLE one (guestBleAutoFor). Key I issued:
 * keyHost, keyId, numId = object id (guestTplFor), plus bleId for a BLE object (guestBleTplFor).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AutomationSheet(
    title: String,
    keyHost: String = "",
    keyId: Int = 0,
    numId: Int,
    bleId: Int? = null,
    isIncoming: Boolean = false,
    onDismiss: () -> Unit,
) {
    val ctx = LocalContext.current
    // Counter whose only job is to force the template below to be loaded again after a save.
    val refresh = remember { mutableStateOf(0) }
    // Keyed on refresh and on every routing argument, so a save or a switch to another object
    // reloads from Prefs; when nothing is stored yet, a default GuestTemplate is shown.
    val t = remember(refresh.value, keyHost, keyId, numId, bleId, isIncoming) {
        loadGuestTemplate(bleId, keyId, isIncoming, keyHost, numId) ?: Prefs.GuestTemplate()
    }
    val snackHost = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // showSnackbar suspends until the message is gone, so each call launches its own coroutine in
    // the composition scope instead of blocking the click handler.
    val snack: (String) -> Unit = { msg -> scope.launch { snackHost.showSnackbar(msg) } }
    // Own objects need no levels or owner limits; those belong to keys given or received.
    val simpleLook = keyId == 0 && !isIncoming
    val levels = keyId != 0 && !isIncoming
    // Binds this sheet's routing arguments, so a card only supplies the copy it wants; t serves as
    // the base only when nothing is stored.
    val save: ((Prefs.GuestTemplate) -> Prefs.GuestTemplate) -> Unit =
        { u -> saveGuestTemplate(t, bleId, keyId, isIncoming, keyHost, numId, refresh, u) }
    // skipPartiallyExpanded opens the sheet fully instead of stopping at a half height.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(stringResource(R.string.automation_title), style = MaterialTheme.typography.titleLarge)
            Text(title, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // On a received key whose combine level is "force", the switch is disabled.
            RuleCard(stringResource(R.string.automation_combine_header), t.combineEnabled,
                EnabledSaveAction(t, bleId, keyId, isIncoming, keyHost, numId, refresh),
                t.combineLevel.takeIf { levels }, SaveCombineLevel(t, bleId, keyId, isIncoming, keyHost, numId, refresh),
                isIncoming && t.combineLevel == "force") {
                // Two fixed modes, "any" and "all"; the radio whose mode equals t.combineMode is
                // shown as selected.
                for ((mode, res) in listOf("any" to R.string.automation_combine_any, "all" to R.string.automation_combine_all))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(t.combineMode == mode, SaveCombineMode(mode, t, bleId, keyId, isIncoming, keyHost, numId, refresh))
                        Text(stringResource(res))
                    }
            }
            RuleCard(stringResource(R.string.automation_rule_geo), t.geoEnabled, { on -> save { it.copy(geoEnabled = on) } },
                t.geoLevel.takeIf { levels }, { lv -> save { it.copy(geoLevel = lv.key) } }, isIncoming && t.geoLevel == "force") {
                RuleCardContent(this, keyId, isIncoming, bleId, numId, t, ctx, snack, simpleLook, refresh, keyHost)
            }
            RuleCard(stringResource(R.string.automation_rule_wifi), t.wifiEnabled, { on -> save { it.copy(wifiEnabled = on) } },
                t.wifiLevel.takeIf { levels }, GuestWifiLevelHandler(t, bleId, keyId, isIncoming, keyHost, numId, refresh),
                isIncoming && t.wifiLevel == "force") {
                GuestWifiRuleContent(ctx, t, simpleLook, isIncoming, keyId, snack, bleId, keyHost, numId, refresh).invoke(this)
            }
            RuleCard(stringResource(R.string.automation_rule_time), t.timeEnabled, { on -> save { it.copy(timeEnabled = on) } },
                t.timeLevel.takeIf { levels }, { lv -> save { it.copy(timeLevel = lv.key) } }, isIncoming && t.timeLevel == "force") {
                TimeInlineEditorSlot(t, isIncoming, bleId, keyId, keyHost, numId, refresh).invoke(this)
            }
            RuleCard(stringResource(R.string.automation_rule_auth), t.authEnabled,
                SaveAuthEnabled(t, bleId, keyId, isIncoming, keyHost, numId, refresh),
                t.authLevel.takeIf { levels }, SaveAuthLevel(t, bleId, keyId, isIncoming, keyHost, numId, refresh),
                isIncoming && t.authLevel == "force") {
                AuthCodeSection(keyId, isIncoming, bleId, t, keyHost, numId, refresh).invoke(this)
            }
            RuleCard(stringResource(R.string.automation_rule_confirm), t.confirmEnabled, { on -> save(TemplateEnabledCopy(on)) },
                t.confirmLevel.takeIf { levels }, { lv -> save { it.copy(confirmLevel = lv.key) } },
                isIncoming && t.confirmLevel == "force") { RuleCardHintLambda(isIncoming)(this) }
            // The BLE card appears only for an object with a bleId and has no fields of its own,
            // just the switch and the level chips.
            if (bleId != null) RuleCard(stringResource(R.string.ble_rssi_label), t.bleEnabled, { on -> save { it.copy(bleEnabled = on) } },
                t.bleLevel.takeIf { levels }, GuestBleLevelHandler(t, bleId, keyId, isIncoming, keyHost, numId, refresh),
                isIncoming && t.bleLevel == "force") {}
        }
        // Placed inside the sheet after the column, so messages from the cards show over the sheet
        // and not behind it.
        SnackbarHost(snackHost)
    }
}

/** One rule: title and switch, the level chips of a key I issued, then the rule's own fields. */
@Composable
private fun RuleCard(
    title: String, enabled: Boolean, onEnabled: (Boolean) -> Unit, level: String?, onLevel: (Level) -> Unit,
    locked: Boolean, content: @Composable ColumnScope.() -> Unit,
) {
    OutlinedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                // A locked rule still shows its current on or off state; only toggling is blocked.
                Switch(enabled, onEnabled, enabled = !locked)
            }
            // Shown whenever a level is passed, even with the rule switched off; the chip whose
            // key equals level is the selected one.
            if (level != null) Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Level.entries.forEach { lv ->
                    FilterChip(lv.key == level, { onLevel(lv) }, { Text(stringResource(lv.labelRes)) })
                }
            }
            // Turning the switch off only hides the fields; the card itself clears no stored
            // values.
            if (enabled) {
                Spacer(Modifier.height(8.dp))
                content()
            }
        }
    }
}

/**
 * Labels a group of fields with a title above them, with 4 dp of vertical padding.
 */
@Composable
internal fun FieldSection(title: String, content: @Composable () -> Unit) {
    Column(Modifier.padding(vertical = 4.dp)) {
        Text(title, style = MaterialTheme.typography.labelLarge)
        content()
    }
}

/**
 * Small text in the muted surface colour for status notes under a field.
 */
@Composable
internal fun StatusLine(text: String) {
    Text(text, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/**
 * Saves [update] applied to [template] where that template lives (received key, own BLE object, or
 * the number/object template of key [keyId] on [keyHost]; keyId 0 is my own object) and bumps
 * [refresh]. A key I issued gets its bundle rebuilt, so the guest receives the new rules.
 */
internal fun saveGuestTemplate(
    template: Prefs.GuestTemplate, bleId: Int?, keyId: Int, isIncoming: Boolean, keyHost: String?, numId: Int,
    refresh: MutableState<Int>, update: (Prefs.GuestTemplate) -> Prefs.GuestTemplate,
) {
    // The stored template is the base, so two saves from one tap (point, then route) both stay.
    val t = update(loadGuestTemplate(bleId, keyId, isIncoming, keyHost, numId) ?: template)
    // isIncoming is checked first, so a received BLE object still goes to the incoming store; only
    // keyId 0 with a bleId uses the BLE store, and the rest go to the guest store, where a null
    // host becomes "".
    when {
        isIncoming -> Prefs.saveIncomingTemplate(keyId, numId, t)
        bleId != null && keyId == 0 -> Prefs.saveBleTemplate(bleId, t)
        else -> Prefs.saveGuestTemplate(keyHost ?: "", keyId, numId, t)
    }
    // The increment changes a key of the remembered template in AutomationSheet, which then reads
    // this saved value back.
    refresh.value++
    if (keyId != 0 && !isIncoming)
        CoroutineScope(Dispatchers.IO).launch { runCatching { Vault.rebuildBundleForKey(keyId, keyHost) } }
}

/**
 * Uses the same order of checks as saveGuestTemplate, so a read finds the slot that a save wrote
 * to; it returns null when that slot is empty.
 */
internal fun loadGuestTemplate(bleId: Int?, keyId: Int, isIncoming: Boolean, keyHost: String?, numId: Int): Prefs.GuestTemplate? =
    when {
        isIncoming -> Prefs.getIncomingTemplate(keyId, numId)
        bleId != null && keyId == 0 -> Prefs.getBleTemplate(bleId)
        else -> Prefs.getGuestTemplate(keyHost ?: "", keyId, numId)
    }

/**
 * Forwards every argument unchanged to saveGuestTemplate.
 */
internal fun saveGuestAutomation(
    template: Prefs.GuestTemplate, bleId: Int?, keyId: Int, isIncoming: Boolean, keyHost: String?, numId: Int,
    refresh: MutableState<Int>, update: (Prefs.GuestTemplate) -> Prefs.GuestTemplate,
) = saveGuestTemplate(template, bleId, keyId, isIncoming, keyHost, numId, refresh, update)

/**
 * Same forwarding as saveGuestAutomation, with identical arguments and result.
 */
internal fun saveGuestAutomationEditor(
    template: Prefs.GuestTemplate, bleId: Int?, keyId: Int, isIncoming: Boolean, keyHost: String?, numId: Int,
    refresh: MutableState<Int>, update: (Prefs.GuestTemplate) -> Prefs.GuestTemplate,
) = saveGuestTemplate(template, bleId, keyId, isIncoming, keyHost, numId, refresh, update)
