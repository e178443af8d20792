/*
 * The deletion is optimistic: memory and templates change at once on the caller's thread, and the
 * server call runs on the IO dispatcher.
 */
package com.calvovik.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.calvovik.app.R
import com.calvovik.app.ble.BleScanRegistrar
import com.calvovik.app.data.AppState
import com.calvovik.app.data.BleObject
import com.calvovik.app.host.HostService
import com.calvovik.app.net.Api
import com.calvovik.app.store.Prefs
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class DeleteBleObjectAction(
    private val obj: BleObject,
    private val ctx: Context,
    private val scope: CoroutineScope,
    private val deleteBleId: MutableState<Int?>,
) : () -> Unit {
    /**
     * Удаляет BLE-объект: сразу убирает его из UI и локальных шаблонов,
     * затем удаляет на сервере. При ошибке показывает сообщение
     * и заново синхронизирует данные хоста.
     */
    override fun invoke() {
        val id = obj.id
        // The pending id is reset before any removal, so the state clears even if later steps
        // fail.
        deleteBleId.value = null
        AppState.bleObjects.removeAll { it.id == id }
        Prefs.removeBleTemplate(id)
        // Any registrar failure is swallowed so it cannot stop the server delete below.
        try { BleScanRegistrar.ensure(ctx) } catch (_: Throwable) {}
        scope.launch(Dispatchers.IO) {
            try {
                val r = Api.numberDeleteOwned(id)
                val err = r.optString("error")
                // A blank error means success, and not_found and no_account also count as done, so
                // cleanup proceeds; any other error string goes to the catch.
                if (err.isNotBlank() && err != "not_found" && err != "no_account") {
                    throw IOException(err)
                }
                Prefs.removeObjectKey(id)
                // Persists the stored list minus this id; the in-memory AppState list was already
                // filtered above.
                Prefs.saveBleObjects(Prefs.bleObjects.filter { it.id != id })
                HostService.getInstance()?.syncHostData()
            } catch (_: Throwable) {
                // The snack state is set on the Main dispatcher; the object already removed from
                // AppState and templates is not restored.
                withContext(Dispatchers.Main) {
                    AppState.errorSnack.value = R.string.network_error
                    HostService.getInstance()?.syncHostData()
                }
            }
        }
    }
}
