/*
 * Top-level Compose UI. CalvovikApp picks the colour scheme from Prefs and shows either the lock
 * screen or AppContent. AppContent keeps per-screen UI flags in remembered state and chooses what
 * fills the body: help, then journal, then the tab index. It also turns AppState's one-shot snack
 * ids into a local snackbar and overlays a network-ban banner. AppDialogs reads many AppState
 * fields and shows at most one dialog, by a fixed priority. The small functions above carry the
 * language menu, backup reminder, incoming-message and store-redirect steps that those composables
 * call.
 */
package com.calvovik.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.History
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.calvovik.app.data.AppState
import com.calvovik.app.host.HostService
import com.calvovik.app.data.ForceUpdateInfo
import com.calvovik.app.net.Api
import com.calvovik.app.store.Prefs
import com.calvovik.app.ui.ActionsScreen
import com.calvovik.app.ui.CodeLockScreen
import com.calvovik.app.ui.GuestsScreen
import com.calvovik.app.ui.HelpScreen
import com.calvovik.app.ui.JournalScreen
import com.calvovik.app.ui.SettingsScreen
import com.calvovik.app.ui.components.OrgLogo
import java.util.Locale
import kotlinx.coroutines.delay

/** Языки приложения: код и флаг в меню верхней панели. */
internal val languageList = listOf(
    "en" to R.drawable.flag_en, "de" to R.drawable.flag_de, "es" to R.drawable.flag_es, "fr" to R.drawable.flag_fr,
    "pt" to R.drawable.flag_pt, "ru" to R.drawable.flag_ru, "zh" to R.drawable.flag_zh,
)

// A language is named in itself: "Deutsch", "Español"…
internal fun languageItemText(language: Pair<String, Int>): @Composable () -> Unit =
    { Text(Locale(language.first).let { it.getDisplayLanguage(it) }.replaceFirstChar { it.uppercase() }) }

// The choice is stored and the activity recreated, since attachBaseContext applies it.
internal fun languageItemClick(language: Pair<String, Int>, activity: Activity, langMenu: MutableState<Boolean>): () -> Unit = {
    langMenu.value = false
    Prefs.setLang(language.first)
    activity.recreate()
}

@Composable
internal fun languageItemIcon(language: Pair<String, Int>) = flagIcon(language.second)

/**
 * The content description is the language code whose flag matches, e.g. R.drawable.flag_de gives
 * "de"; a drawable not in languageList gives null.
 */
@Composable
internal fun flagIcon(flag: Int) =
    Image(painterResource(flag), contentDescription = languageList.firstOrNull { it.second == flag }?.first, modifier = Modifier.size(24.dp))

/** Напомнить о бэкапе через сутки. */
internal fun backupNagLater(backupNag: MutableState<Boolean>) {
    // 24 * 60 * 60 * 1000 = 86,400,000 ms from now; AppContent's backupNag check only shows the
    // reminder again once the clock has reached this stored time.
    Prefs.setBackupReminderAt(System.currentTimeMillis() + 24 * 60 * 60 * 1000L)
    backupNag.value = false
}

/** Сообщение прочитано: убрать его, снять из ожидающих и отправить отправителю «прочитано». */
internal fun dismissIncomingMessage() {
    // With no message this returns without touching Prefs; otherwise the dialog is cleared first,
    // so it closes even when no ack can be sent.
    val m = AppState.incomingMessage.value ?: return
    AppState.incomingMessage.value = null
    Prefs.clearPendingIncomingMessage(m.localKeyId)
    // The read ack needs the guest key whose localId matches the message; if that key is gone, the
    // message is still cleared but nothing is sent.
    val key = Prefs.guestKeys.find { it.localId == m.localKeyId }?.key ?: return
    // The network call runs on a plain thread off the UI; any exception is caught by runCatching
    // and discarded.
    Thread { runCatching { Api.messageAck(key, "read", m.cipherHash) } }.start()
}

/** Страница приложения в магазине, из которого оно установлено (source — пакет магазина, пусто — любой). */
internal fun performForceUpdate(info: ForceUpdateInfo, source: String, pkg: String, ctx: Context) {
    // FLAG_ACTIVITY_NEW_TASK lets this start from a Context that is not an Activity.
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$pkg")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // A non-blank installer package pins the intent to that store; an empty one, as AppDialogs
    // passes when the installer is unknown, lets any market handler take it.
    if (source.isNotBlank()) intent.setPackage(source)
    // If the market intent cannot be started, the same page is opened as a web URL; a failure
    // there is discarded too.
    runCatching { ctx.startActivity(intent) }.onFailure {
        runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$pkg")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }
}

@Composable
fun CalvovikApp() {
    // Only "dark" and "light" force a scheme; any other stored value follows the system setting.
    val dark = when (Prefs.getThemeMode()) { "dark" -> true; "light" -> false; else -> isSystemInDarkTheme() }
    MaterialTheme(colorScheme = if (dark) darkColorScheme() else lightColorScheme()) {
        Surface(Modifier.fillMaxSize()) {
            // While appLocked is true the lock screen replaces all content; its unlock callback
            // clears the flag, which recomposes into AppContent.
            if (AppState.appLocked.value) CodeLockScreen { AppState.appLocked.value = false } else AppContent()
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AppContent() {
    val ctx = LocalContext.current
    val activity = ctx as Activity
    val hasActions = AppState.computeActions().isNotEmpty()
    val hasObjects = AppState.hostNumbers.isNotEmpty() || AppState.bleObjects.isNotEmpty()
    val canDelegate = AppState.guests.any { Prefs.getIncomingDepth(it.localId) > 0 }
    // Start tab: the tab saved before a recreate if it is 0 or more, else 0 when there are
    // actions, else 1. A fresh start with no actions opens tab 1, SettingsScreen with 0.
    val tab = remember { mutableStateOf(if (MainActivity.savedTab >= 0) MainActivity.savedTab else if (hasActions) 0 else 1) }
    // A restored tab counts as picked by the user, so the hasActions effect below will not move
    // it.
    val userPickedTab = remember { mutableStateOf(MainActivity.savedTab >= 0) }
    val showHelp = remember { mutableStateOf(false) }
    val showJournal = remember { mutableStateOf(false) }
    val langMenu = remember { mutableStateOf(false) }
    // The reminder shows only when the backup is stale and the time set by backupNagLater has
    // passed.
    val backupNag = remember { mutableStateOf(Prefs.isBackupStale() && System.currentTimeMillis() >= Prefs.backupReminderAt()) }
    val showCrashConsent = remember { mutableStateOf(!Prefs.crashConsentAsked) }
    val details = remember { mutableStateOf(false) }
    val snack = remember { mutableStateOf("") }
    val snackLevel = remember { mutableStateOf<String?>(null) }
    // Remembered so every screen gets the same lambda across recompositions; it always marks the
    // snack as info.
    val showSnack: (String) -> Unit = remember { { s -> snack.value = s; snackLevel.value = "info" } }
    val hideHelp = remember { HideHelpAction(showHelp) }
    val selectFirstTab = remember { SelectFirstTabAction(tab) }
    // Stored language, else the system one; a code not in languageList, e.g. "it", shows the
    // English flag.
    val currentFlag = languageList.firstOrNull { it.first == (Prefs.lang ?: Locale.getDefault().language) }?.second ?: R.drawable.flag_en

    // The tab survives recreate (language switch); until the user picks one, the actions come first.
    LaunchedEffect(tab.value) { MainActivity.savedTab = tab.value }
    // Runs when hasActions changes: if actions vanish while tab 0 is shown, selectFirstTab is
    // called; if they appear and the user has not picked a tab, tab 0 is selected.
    LaunchedEffect(hasActions) {
        if (!hasActions && tab.value == 0) selectFirstTab() else if (hasActions && !userPickedTab.value) tab.value = 0
    }
    val errorSnack = AppState.errorSnack.value
    val infoSnack = AppState.infoSnack.value
    // Each consumed resource id is cleared in AppState so it shows once. If both are set, the info
    // text runs second and replaces the error, leaving level "info".
    LaunchedEffect(errorSnack, infoSnack) {
        errorSnack?.let { snack.value = ctx.getString(it); snackLevel.value = "error"; AppState.errorSnack.value = null }
        infoSnack?.let { snack.value = ctx.getString(it); snackLevel.value = "info"; AppState.infoSnack.value = null }
    }
    // Keyed on the text, so each new message starts its own run; an empty text starts nothing.
    LaunchedEffect(snack.value) { if (snack.value.isNotEmpty()) clearSnackLater(snack, snackLevel) }
    // Enabled only while help or journal is open; help closes before journal, and otherwise the
    // system handles back.
    BackHandler(showHelp.value || showJournal.value) { if (showHelp.value) hideHelp() else showJournal.value = false }

    // The title follows the same order as the body: help, then journal, then the app name.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(if (showHelp.value) R.string.tab_help else if (showJournal.value) R.string.tab_journal else R.string.app_name)) },
                navigationIcon = {
                    if (showHelp.value || showJournal.value) IconButton({ if (showHelp.value) hideHelp() else showJournal.value = false }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.btn_close))
                    }
                },
                actions = {
                    if (!showJournal.value) IconButton({ showJournal.value = true }) {
                        Icon(Icons.Outlined.History, contentDescription = stringResource(R.string.tab_journal))
                    }
                    TopBarActions(showHelp, langMenu, currentFlag, activity)
                },
            )
        },
        bottomBar = { NavigationBar { DialerNavBarContent(hasActions, hasObjects, canDelegate, tab, userPickedTab) } },
        snackbarHost = {
            if (snack.value.isNotEmpty()) Snackbar(
                Modifier.padding(12.dp),
                containerColor = if (snackLevel.value == "error") MaterialTheme.colorScheme.errorContainer else MaterialTheme.colorScheme.inverseSurface,
            ) { SnackText(snack) }
        },
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) {
            // Help and journal cover any tab; tabs 0 to 2 map to their screens and any other index
            // shows SettingsScreen with 1.
            when {
                showHelp.value -> HelpScreen()
                showJournal.value -> JournalScreen(showSnack)
                tab.value == 0 -> ActionsScreen(showSnack)
                tab.value == 1 -> SettingsScreen(showSnack, 0)
                tab.value == 2 -> GuestsScreen(showSnack)
                else -> SettingsScreen(showSnack, 1)
            }
            // The banner is drawn on top of the body's top edge while netBan is set; its text
            // picks unknownName first, then own, then guest, each filled with the ssid.
            AppState.netBan.value?.let { ban ->
                Surface(Modifier.fillMaxWidth().align(Alignment.TopCenter), color = MaterialTheme.colorScheme.errorContainer) {
                    Column(Modifier.padding(12.dp)) {
                        Text(stringResource(R.string.net_ban_title), style = MaterialTheme.typography.titleSmall)
                        Text(stringResource(if (ban.unknownName) R.string.net_ban_unknown else if (ban.own) R.string.net_ban_own else R.string.net_ban_guest, ban.ssid))
                        Row {
                            TextButton(OpenNetSettings(ban, ctx, this@Box)) { Text(stringResource(R.string.net_ban_settings)) }
                            TextButton(ClearNetBan) { Text(stringResource(R.string.btn_close)) }
                        }
                    }
                }
            }
        }
    }
    // Called after the Scaffold, so the chosen dialog is composed over the whole screen.
    AppDialogs(tab, userPickedTab, backupNag, showCrashConsent, details, hasObjects)
}

// One notice: title, text, a confirm button and an optional dismiss button.
@Composable
private fun Notice(title: Int, text: String, onDismiss: () -> Unit, confirm: Int = R.string.btn_ok,
                   onConfirm: () -> Unit = onDismiss, dismiss: Int? = null, body: @Composable () -> Unit = { Text(text) }) {
    // Without onConfirm the confirm button does the same as dismissing; a tap outside and the
    // optional dismiss button both call onDismiss.
    AlertDialog(
        onDismiss,
        { TextButton(onConfirm) { Text(stringResource(confirm)) } },
        dismissButton = dismiss?.let { { TextButton(onDismiss) { Text(stringResource(it)) } } },
        title = { Text(stringResource(title)) },
        text = body,
    )
}

/** Диалоги, которые показывают флаги AppState, по одному за раз. */
@Composable
private fun AppDialogs(tab: MutableState<Int>, userPickedTab: MutableState<Boolean>, backupNag: MutableState<Boolean>,
                       showCrashConsent: MutableState<Boolean>, details: MutableState<Boolean>, hasObjects: Boolean) {
    val ctx = LocalContext.current
    val force = AppState.forceUpdate.value
    val restoreOffer = AppState.restoreOffer.value
    val restoreReport = AppState.restoreReport.value
    val message = AppState.incomingMessage.value
    val geo = AppState.pendingGeoCall.value
    val confirm = AppState.pendingConfirm.value
    val org = AppState.orgJustAdded.value
    val limit = AppState.limitReachedMsg.value
    val rejected = AppState.keyRejected.value
    val proxy = AppState.proxyBrokenHost.value
    // Branch order is the priority: only the first matching case is shown, and the rest wait until
    // it is cleared, e.g. a pending force update hides every other dialog.
    when {
        // The installer package name, or "" when the system reports none, is passed on as the
        // store to open.
        force != null -> Notice(R.string.update_required_title, stringResource(R.string.update_available_default), EmptyAction, R.string.update_now,
            RunForceUpdate(force, ctx.packageManager.getInstallerPackageName(ctx.packageName) ?: "", ctx.packageName, ctx))
        // The allow button answers true and both the decline button and a tap outside answer
        // false; with no HostService instance no answer is sent.
        confirm != null -> Notice(R.string.confirm_title, stringResource(R.string.confirm_text_intro, confirm.guestLabel, confirm.numberLabel),
            { HostService.instance?.answerConfirm(confirm.callId, false) }, R.string.confirm_allow,
            { HostService.instance?.answerConfirm(confirm.callId, true) }, R.string.confirm_decline)
        restoreOffer != null -> Notice(R.string.restore_title, stringResource(R.string.restore_body, restoreOffer), ClearRestoreOffer,
            R.string.restore_confirm, RestoreHostAction(restoreOffer, ctx), R.string.btn_later)
        restoreReport != null -> Notice(R.string.restore_title, restoreReport, ClearRestoreReport)
        // Shown only while the failed-key count is positive; the count is formatted into the text.
        AppState.restoreKeysFailed.value > 0 -> Notice(R.string.restore_title, stringResource(R.string.restore_keys_failed, AppState.restoreKeysFailed.value), ResetRestoreKeysFailed)
        geo != null -> {
            // Whole seconds until fireAt, floored at 0, e.g. 4,500 ms ahead gives 4; remember(geo)
            // resets the count for each new pending call.
            var left by remember(geo) { mutableStateOf(((geo.fireAt - System.currentTimeMillis()) / 1000).coerceAtLeast(0)) }
            // Lowers the count once a second while this dialog stays composed and stops at 0.
            LaunchedEffect(geo) { while (left > 0) { delay(1000); left-- } }
            Notice(R.string.geo_call_title, stringResource(R.string.geo_call_body, geo.label, left), CancelGeoCallCountdown,
                R.string.btn_call, ConfirmGeoPendingAction, R.string.btn_cancel)
        }
        // With a sender label the text is the "from" line, a blank line, then the message; without
        // one it is the message alone.
        message != null -> Notice(R.string.msg_incoming_title,
            message.fromHostLabel?.let { stringResource(R.string.msg_incoming_from, it) + "\n\n" + message.text } ?: message.text, DismissIncomingMessage)
        org != null -> {
            // Granted when any host key carries this org's id; that picks the granted title, body
            // and button text.
            val granted = AppState.hostKeys.any { it.orgId == org.id }
            AlertDialog(
                ClearOrgJustAddedAction,
                { TextButton(remember(org) { OrgAddedAction(hasObjects, granted, org, userPickedTab, tab) }) { OrgAskButtonText(granted, hasObjects) } },
                dismissButton = { TextButton(ClearOrgJustAddedAction) { Text(stringResource(R.string.org_ask_later)) } },
                icon = { OrgLogo(org) },
                title = { Text(stringResource(if (granted) R.string.org_ask_granted_title else R.string.org_ask_title)) },
                text = {
                    Column {
                        Text(stringResource(if (granted) R.string.org_ask_granted_body else if (hasObjects) R.string.org_ask_body else R.string.org_ask_no_objects, org.name))
                        val dom = org.domain
                        // A missing domain shows a fixed text; otherwise the domain is a clickable
                        // link in the primary colour.
                        if (dom == null) Text(stringResource(R.string.org_domain_none))
                        else Text(dom, Modifier.padding(top = 8.dp).clickable(onClick = OpenDomainAction(this, ctx, dom)), color = MaterialTheme.colorScheme.primary)
                    }
                },
            )
        }
        limit != null -> Notice(R.string.limit_dialog_title, limit, ClearLimitReachedMsg)
        rejected != null -> Notice(R.string.key_rejected_title, stringResource(rejected), ClearKeyRejected)
        // Both buttons clear keyJustAdded; the go button also runs SelectTabZero with the tab
        // state.
        AppState.keyJustAdded.value -> Notice(R.string.key_added_title, stringResource(R.string.key_added_body), { AppState.keyJustAdded.value = false },
            R.string.key_added_go, { AppState.keyJustAdded.value = false; SelectTabZero(userPickedTab, tab)() }, R.string.btn_later)
        AppState.delegatedKeyPending.value -> Notice(R.string.key_added_title, stringResource(R.string.delegate_awaiting_owner), ClearDelegatedKeyPending)
        // The text argument is empty because the custom body replaces it; the details line appears
        // only while details is true.
        proxy != null -> Notice(R.string.proxy_broken_title, "", ClearProxyBrokenHost) {
            Column {
                Text(stringResource(R.string.proxy_broken_body, proxy))
                TextButton(ToggleDetails(details)) { Text(stringResource(if (details.value) R.string.details_hide else R.string.details_show)) }
                if (details.value) Text(stringResource(R.string.proxy_broken_details))
            }
        }
        AppState.offlineNotice.value -> Notice(R.string.offline_dialog_title, stringResource(R.string.offline_dialog_body), HideOfflineNotice)
        showCrashConsent.value -> Notice(R.string.crash_consent_title, stringResource(R.string.crash_consent_text), DeclineCrashConsent(showCrashConsent),
            R.string.crash_consent_allow, AcceptCrashConsent(showCrashConsent), R.string.crash_consent_later)
        // The backup reminder has the lowest priority and shows only when no other dialog is
        // pending.
        backupNag.value -> Notice(R.string.backup_reminder_title, stringResource(R.string.backup_stale), BackupNagLaterAction(backupNag),
            R.string.backup_reminder_go, BackupNagDismissAction(backupNag, userPickedTab, tab), R.string.btn_later)
    }
}
