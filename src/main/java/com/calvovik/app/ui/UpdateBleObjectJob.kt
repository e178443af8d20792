/*
 * Background job that pushes an edited BLE object to the server: it builds a data_cipher from
 * label, encoded secret and device id, sends it, rebuilds bundles and resyncs the host.
 */
package com.calvovik.app.ui

import com.calvovik.app.data.BleObject
import com.calvovik.app.host.HostService
import com.calvovik.app.net.Api
import com.calvovik.app.store.Crypto
import com.calvovik.app.store.Vault
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class UpdateBleObjectJob(
  private val upd: BleObject,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    try {
      val cipher = Vault.buildDataCipher(upd.id, mapOf(
        "label" to upd.label,
        "ble_secret" to Crypto.base64UrlEncode(upd.ownerSecret),
        "ble_did" to upd.ownerDeviceId))
      Api.numberUpdateOwned(upd.id, JSONObject().put("data_cipher", cipher))
      Vault.rebuildBundlesForNumber(upd.id)
      HostService.getInstance()?.syncHostData()
    } catch (_: Throwable) {
      withContext(Dispatchers.Main) { NetworkErrorSync().invoke() }
    }
  }
}
