package com.calvovik.app.ui

import android.content.Context
import android.util.Log
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.calvovik.app.R
import com.calvovik.app.net.Api
import com.calvovik.app.store.Prefs
import com.calvovik.app.store.Vault
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Registers this phone as a host if needed, then creates the number of the chosen type
 * and reports the result through [onCreated].
 */
internal suspend fun addObjectSave(
    curType: String, curClaimMode: Boolean, targetHost: String, curClaimCode: String,
    curName: String, curPhone: String, curWhMode: String, curWhUrl: String, curWhSecret: String,
    curWhToggle: Boolean, curHangup: Int, phonePermLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    savingStep: MutableState<String>, ctx: Context, loading: MutableState<Boolean>,
    claimError: MutableState<String?>, deviceCreds: MutableState<Pair<String, String>?>,
    onCreated: (Pair<String, String>?) -> Unit, onError: (String) -> Unit,
) {
    // Any exception below, including a failed checkNotNull on missing host credentials, ends in
    // ReportCreateError on the main thread.
    try {
                        // First use: register this phone as a host and save its credentials.
                        if (!Prefs.isHostRegistered()) {
                            val reg = Api.registerHost("android-host")
                            Prefs.deviceId = reg.getString("device_id")
                            Prefs.deviceSecret = reg.getString("device_secret")
                            // Ask for the phone permissions the chosen type needs.
                            withContext(Dispatchers.Main) { RegisterHostAndRequestPermissions(curType, phonePermLauncher).run() }
                            // The save continues after a fixed 500 ms; no permission result is
                            // awaited here.
                            delay(500)
                        }
                        // Server-side device id, set when a device is created or claimed.
                        var serverDeviceId: Int? = null
                        // Device key issued by the server on creation; saved under the new
                        // local id below.
                        var createdDeviceCreds: Pair<String, String>? = null
                        if (curType == "device") {
                            withContext(Dispatchers.Main) { savingStep.value = "register" }
                            if (!curClaimMode) {
                                val data = Api.deviceRegister(
                                    checkNotNull(Prefs.deviceId), checkNotNull(Prefs.deviceSecret), curName)
                                val id = data.optInt("device_id", 0)
                                // A missing or zero id becomes null, so numberAdd is then sent no
                                // device id.
                                serverDeviceId = if (id > 0) id else null
                                val key = data.optString("device_key", "")
                                val secret = data.optString("device_secret", "")
                                // With a blank key nothing is stored, and the device credentials
                                // step after number creation is skipped.
                                if (key.isNotBlank()) {
                                    createdDeviceCreds = key to secret
                                    withContext(Dispatchers.Main) { SetDeviceCreds(key, secret, deviceCreds).run() }
                                }
                            } else {
                                // Claiming uses the owner account for targetHost; if none exists,
                                // one is registered for that host and read back, which can still
                                // give null.
                                val owner = Prefs.credsFor(targetHost) ?: run {
                                    val r = Api.registerHost("android-host", targetHost)
                                    Prefs.saveOwnerAccount(targetHost, r.getString("device_id"), r.getString("device_secret"))
                                    Prefs.credsFor(targetHost)
                                }
                                // Without owner credentials no claim request is sent; it is
                                // treated as a 401, so the auth message is shown.
                                val (httpCode, cjson) = if (owner == null) {
                                    401 to JSONObject()
                                } else {
                                    Api.deviceClaimEx(owner.first, owner.second, curClaimCode, targetHost)
                                }
                                val cid = cjson.optInt("device_id", 0); serverDeviceId = if (cid > 0) cid else null
                                if (serverDeviceId == null) {
                                    // Claim rejected — show a clear reason (taken / auth / not found)
                                    // instead of the generic save failure.
                                    val err = cjson.optString("error")
                                    Log.w("claim", "device_claim http=$httpCode err=$err")
                                    // The first matching branch wins, so a 409 shows "taken" even
                                    // when the error string is "auth".
                                    val msgRes = when {
                                        httpCode == 409 || err == "conflict" -> R.string.add_object_device_claim_taken
                                        httpCode == 401 || err == "auth" -> R.string.add_object_device_claim_auth
                                        httpCode == 404 || err == "not_found" -> R.string.add_object_device_claim_notfound
                                        else -> R.string.add_object_device_claim_fail
                                    }
                                    withContext(Dispatchers.Main) { ShowClaimError(ctx, msgRes, loading, savingStep, claimError).run() }
                                    // Returning here skips number creation and FinishAddObject.
                                    return
                                }
                            }
                        }

                        withContext(Dispatchers.Main) { savingStep.value = "number" }
                        // Credentials for targetHost win; otherwise this phone's own host
                        // credentials are used.
                        val acc = Prefs.credsFor(targetHost) ?: (checkNotNull(Prefs.deviceId) to checkNotNull(Prefs.deviceSecret))
                        // Only call numbers send the phone here; other types send an empty string.
                        val phoneArg = if (curType == "call") curPhone else ""
                        // URL and secret go to the server only in server mode.
                        val whUrlArg = if (curType == "webhook" && curWhMode == "server") curWhUrl else null
                        val whSecArg = if (curType == "webhook" && curWhMode == "server") curWhSecret else null
                        // webhook_mode is sent only for webhooks.
                        val whModeArg = if (curType == "webhook") curWhMode else null

                        val addedJ = Api.numberAdd(
                            acc.first, acc.second,
                            phoneArg,
                            curName,
                            curType,
                            whUrlArg,
                            whSecArg,
                            whModeArg,
                            serverDeviceId,
                            host = targetHost,
                        )
                        // The limit check comes before reading the id; the limit shown defaults to
                        // 10 when the server omits it.
                        if (addedJ.optString("error") == "limit_reached") {
                            val lim = addedJ.optInt("limit", 10)
                            withContext(Dispatchers.Main) { saveLimitReached(ctx, lim, loading, savingStep) }
                            return
                        }
                        val id = addedJ.optInt("id", 0)
                        // Map the server id to a local id.
                        val localId = if (id > 0) Prefs.localIdFor(targetHost, id) else 0

                        // Phone-mode webhooks keep their URL and secret on the phone.
                        if (curType == "webhook" && curWhMode == "phone" && localId > 0)
                            // The "h" prefix plus the local id is the key shared with
                            // setDeviceCreds below.
                            Prefs.setWebhook("h$localId", curWhUrl, curWhSecret)
                        // Persist the webhook forwarding toggle on-device, keyed by the local id.
                        if (curType == "webhook" && localId > 0) Prefs.setWhToggle(localId, curWhToggle)
                        // Persist call-number hang-up on-device.
                        if (curType == "call" && localId > 0)
                            Prefs.setNumberHangup(localId, curHangup)
                        // Upload the encrypted row data; a failure here is ignored.
                        if (localId > 0) runCatching {
                            // Webhook fields are null unless in server mode, matching what
                            // numberAdd was sent.
                            val plain = mapOf(
                                "label" to curName,
                                "phone" to if (curType == "call") curPhone else "",
                                "webhook_url" to if (curType == "webhook" && curWhMode == "server") curWhUrl else null,
                                "webhook_secret" to if (curType == "webhook" && curWhMode == "server") curWhSecret else null,
                            )
                            val ct = Vault.buildDataCipher(localId, plain)
                            Api.numberUpdateOwned(localId, JSONObject().put("data_cipher", ct))
                        }
                        // Persist the server-issued device key under the local id. Only a freshly
                        // created device has one.
                        if (curType == "device" && localId > 0 && createdDeviceCreds != null)
                            Prefs.setDeviceCreds("h$localId", createdDeviceCreds.first, createdDeviceCreds.second)

                        // This runs even when localId is 0, so onCreated handling must cope with a
                        // failed id.
                        withContext(Dispatchers.Main) {
                            FinishAddObject(localId, targetHost, curType, curPhone, curName, curWhMode, serverDeviceId, onCreated,
                                loading, savingStep, deviceCreds).run()
                        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { ReportCreateError(onError, ctx, e, loading, savingStep).run() }
    }
}
