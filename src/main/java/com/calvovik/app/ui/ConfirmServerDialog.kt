package com.calvovik.app.ui

import androidx.compose.runtime.MutableState
import com.calvovik.app.host.HostService
import com.calvovik.app.net.Api
import com.calvovik.app.store.Prefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Forget that server: a best-effort account call on its server, then clear the
// stored account on the client. The credentials are captured before they're
// cleared. Then refresh the host service's data.
internal class ConfirmServerDialog(
    private val serverDialogHost: String?,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val linked: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // No host or no stored credentials: return before busy is set, so nothing is left stuck
        // busy.
        val host = serverDialogHost ?: return
        val pair = Prefs.credsFor(host) ?: return
        busy.value = true
        scope.launch(Dispatchers.IO) {
            // Failure is ignored; the local account is cleared either way.
            runCatching { Api.hostAccount(pair.first, pair.second, null, host) }
            Prefs.setAccount(host, null)
            // UI state and the service refresh run back on the main thread.
            withContext(Dispatchers.Main) {
                linked.value = null
                busy.value = false
                HostService.instance?.syncHostData()
            }
        }
    }
}
