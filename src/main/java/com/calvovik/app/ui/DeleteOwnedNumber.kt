package com.calvovik.app.ui

import androidx.compose.runtime.MutableState
import com.calvovik.app.R
import com.calvovik.app.data.AppState
import com.calvovik.app.host.HostService
import com.calvovik.app.data.HostNumberInfo
import com.calvovik.app.net.Api
import com.calvovik.app.store.Prefs
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class DeleteOwnedNumber(
    private val n: HostNumberInfo,
    private val scope: CoroutineScope,
    private val confirmDeleteNumber: MutableState<HostNumberInfo?>,
) : () -> Unit {
    /**
     * Delete a number: drop it from the list, then delete it upstream. The stored
     * per-number prefs are only cleared once the server confirms the deletion or
     * reports the number already gone.
     */
    override fun invoke() {
        val id = n.id
        confirmDeleteNumber.value = null
        AppState.hostNumbers.removeAll { it.id == id }
        AppState.armedAuto.remove("h" + id)
        scope.launch(Dispatchers.IO) {
            try {
                val err = Api.numberDeleteOwned(id).optString("error")
                // Any error other than "not_found" or "no_account" counts as a failure.
                if (err.isNotBlank() && err != "not_found" && err != "no_account") {
                    throw IOException(err)
                }
                // Deleted upstream; now safe to drop locally.
                Prefs.setNumberHangup(id, 0)
                Prefs.removeObjectKey(id)
            } catch (e: Throwable) {
                withContext(Dispatchers.Main) {
                    AppState.errorSnack.value = R.string.network_error
                    HostService.getInstance()?.syncHostData()
                }
            }
        }
    }
}
