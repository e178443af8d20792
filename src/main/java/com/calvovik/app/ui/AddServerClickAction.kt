/*
 * Handles the confirm action of a form that adds or edits a server. It normalises the host, then
 * on the IO dispatcher checks the server's agreed suite and, when both email and password are
 * given, logs in. It then either reuses stored device credentials or registers a new host device.
 * Each failure writes a string resource id into err and clears busy on Main; success closes the
 * form, refreshes the known-server list and asks any running HostService to reload and resync.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState
import com.calvovik.app.R
import com.calvovik.app.data.AppState
import com.calvovik.app.host.HostService
import com.calvovik.app.net.Api
import com.calvovik.app.store.Prefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Implements () -> Unit so an instance can be passed directly as a click callback; the form fields
 * are MutableState, so their values are read when the action runs.
 */
internal class AddServerClickAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val err: MutableState<Int?>,
    private val hostField: MutableState<String>,
    private val editing: Boolean,
    private val codeField: MutableState<String>,
    private val mailField: MutableState<String>,
    private val passField: MutableState<String>,
    private val addServerOpen: MutableState<Boolean>,
    private val editHost: MutableState<String?>,
    private val knownServers: MutableState<List<String>>,
    private val showRestartDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Busy is set and the old error cleared before the coroutine starts, so the form shows
        // progress at once.
        busy.value = true
        err.value = null
        // The host is sanitised once so every later Prefs and Api call uses the same key.
        val host = Prefs.sanitizeHost(hostField.value)
        scope.launch(Dispatchers.IO) {
            try {
                // The access code is saved before any request and stays saved even if a later step
                // fails.
                Prefs.setAccessCode(host, codeField.value)
                val suite = Api.agreedSuite(host)
                // A null suite ends the flow with the agreement error before anything is
                // registered.
                if (suite == null) {
                    withContext(Dispatchers.Main) {
                        err.value = R.string.agreement_required_server
                        busy.value = false
                    }
                    return@launch
                }
                var calvovikToken: String? = null
                if (mailField.value.isNotBlank() && passField.value.isNotBlank()) {
                    // A blank token aborts the whole coroutine: return@launch works inside ifBlank
                    // because ifBlank is inline.
                    calvovikToken = Api.accountLogin(mailField.value, passField.value, host).optString("token")
                        .ifBlank {
                            withContext(Dispatchers.Main) {
                                err.value = R.string.login_failed
                                busy.value = false
                            }
                            return@launch
                        }
                }
                val existing = Prefs.credsFor(host)
                // Stored credentials skip registration; with a login token the account is linked
                // through hostAccount, its result ignored, and the stored pair kept.
                val creds = if (existing != null) {
                    calvovikToken?.let { Api.hostAccount(existing.first, existing.second, it, host) }
                    existing
                } else {
                    val reg = Api.registerHost("android-host", host, calvovikToken)
                    // Access denial gets its own message, distinct from the generic failure.
                    if (reg.optString("error") == "access_denied") {
                        withContext(Dispatchers.Main) {
                            err.value = R.string.host_access_denied
                            busy.value = false
                        }
                        return@launch
                    }
                    val deviceId = reg.optString("device_id")
                    val secret = reg.optString("device_secret")
                    // Credentials are saved only when both the id and the secret are present.
                    if (deviceId.isBlank() || secret.isBlank()) {
                        withContext(Dispatchers.Main) {
                            err.value = R.string.server_add_failed
                            busy.value = false
                        }
                        return@launch
                    }
                    Prefs.saveOwnerAccount(host, deviceId, secret)
                    deviceId to secret
                }
                // The email is stored whenever it is non-blank, even if no login was attempted.
                if (mailField.value.isNotBlank()) Prefs.setAccount(host, mailField.value)
                // Новый (не редактируемый) сервер становится текущим подключением.
                if (!editing) Prefs.setServerHost(host)
                withContext(Dispatchers.Main) {
                    busy.value = false
                    addServerOpen.value = false
                    editHost.value = null
                    knownServers.value = Prefs.ownerAccounts().map { it.host }
                    AppState.hostRegistered.value = true
                    // These calls do nothing when no HostService instance exists.
                    HostService.instance?.reloadHost()
                    HostService.instance?.syncHostData()
                    // The restart prompt appears only for new servers, matching the setServerHost
                    // call above.
                    if (!editing) showRestartDialog.value = true
                }
            } catch (_: Throwable) {
                withContext(Dispatchers.Main) {
                    err.value = R.string.server_add_failed
                    busy.value = false
                }
            }
        }
    }
}
