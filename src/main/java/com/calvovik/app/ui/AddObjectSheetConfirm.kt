/*
 * Acts as the confirm action of an add-object sheet: each invocation either starts a Bluetooth
 * pairing flow or hands the form's current values to addObjectSave on saveScope. All form input
 * and progress flags arrive as Compose MutableState holders, read through small accessor functions
 * when invoked and written back through setters, so the sheet can show loading, saving step and
 * pairing state. For the "ble" type, permissions and adapter state are checked in order, and when
 * the user must grant or enable something, the start action is stored in pendingBleActionState and
 * the method returns. For other types, a per-host limit on numbers is checked before saving.
 */
package com.calvovik.app.ui

import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.calvovik.app.R
import com.calvovik.app.ble.BlePair
import com.calvovik.app.data.AppState
import com.calvovik.app.net.Api
import com.calvovik.app.store.Prefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Implements () -> Unit, so an instance can be passed wherever a plain callback is expected.
 */
internal class AddObjectSheetConfirm(
    private val blePermLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val ctx: Context,
    private val bleEnableLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val objTypeState: MutableState<String>,
    private val nameState: MutableState<String>,
    private val bleRssiState: MutableState<Float>,
    private val bleSimplePairState: MutableState<Boolean>,
    private val loadingState: MutableState<Boolean>,
    private val blePairState: MutableState<BlePair.State>,
    private val onDismiss: () -> Unit,
    private val pendingBleActionState: MutableState<(() -> Unit)?>,
    private val deviceClaimModeState: MutableState<Boolean>,
    private val savingStepState: MutableState<String>,
    private val phoneState: MutableState<String>,
    private val webhookUrlState: MutableState<String>,
    private val webhookSecretState: MutableState<String>,
    private val webhookModeState: MutableState<String>,
    private val webhookToggleState: MutableState<Boolean>,
    private val hangupEnabledState: MutableState<Boolean>,
    private val hangupSecState: MutableState<Int>,
    private val claimCodeState: MutableState<String>,
    private val phonePermLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val claimErrorState: MutableState<String?>,
    private val deviceCredsState: MutableState<Pair<String, String>?>,
    private val onCreated: (Pair<String, String>?) -> Unit,
    private val onError: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        if (addObjectSheetObjType(objTypeState) == "ble") {
            val name = addObjectSheetName(nameState)
            // The slider value is truncated toward zero, so -67.8 becomes -67.
            val rssi = addObjectSheetBleRssi(bleRssiState).toInt()
            val simplePair = addObjectSheetBleSimplePair(bleSimplePairState)
            // The name, rssi and simplePair values are captured now, so a stored action keeps the
            // values from this tap even if the fields change before it runs.
            val checkAndStart: () -> Unit = {
                setAddObjectSheetLoading(loadingState, true)
                saveScope.launch {
                    // Register this host first if it isn't yet; a failure here doesn't stop pairing.
                    if (!Prefs.isHostRegistered()) {
                        try {
                            val reg = Api.registerHost("android-host")
                            Prefs.deviceId = reg.getString("device_id")
                            Prefs.deviceSecret = reg.getString("device_secret")
                            // Switches to the main dispatcher before calling markHostRegistered,
                            // while the credential writes above stay on saveScope's context.
                            withContext(Dispatchers.Main) { markHostRegistered() }
                        } catch (e: Throwable) {
                        }
                    }
                    // Each progress state from BlePair.run is forwarded to blePairState, so the
                    // sheet follows the pairing step by step.
                    val result = BlePair.run(ctx, name, rssi, simplePair) { AddObjectSheetHelper.setBlePairState(blePairState, it) }
                    withContext(Dispatchers.Main) {
                        // Loading is cleared on every outcome, but the sheet closes only on a
                        // non-null result, so after a failure it stays open with the error state
                        // visible.
                        setAddObjectSheetLoading(loadingState, false)
                        if (result != null) onDismiss()
                    }
                }
            }

            // From API 31 the platform uses the BLUETOOTH_SCAN and BLUETOOTH_CONNECT runtime
            // permissions; older versions need fine location to scan.
            val perms = if (Build.VERSION.SDK_INT >= 31) {
                listOf(
                    "android.permission.BLUETOOTH_SCAN",
                    "android.permission.BLUETOOTH_CONNECT"
                )
            } else {
                listOf("android.permission.ACCESS_FINE_LOCATION")
            }
            // Only permissions not yet granted are requested; an empty list lets the flow
            // continue.
            val missing = perms.filter { ContextCompat.checkSelfPermission(ctx, it) != PackageManager.PERMISSION_GRANTED }
            if (missing.isNotEmpty()) {
                // The start action is stored before the permission dialog opens, and the method
                // returns without pairing.
                setAddObjectSheetPendingBleAction(pendingBleActionState, checkAndStart)
                blePermLauncher.launch(missing.toTypedArray())
                return
            }
            // The safe cast and the null adapter together cover devices that have no Bluetooth
            // service or no adapter.
            val btAdapter = (ctx.getSystemService("bluetooth") as? BluetoothManager)?.adapter
            if (btAdapter == null) {
                AddObjectSheetHelper.setBlePairState(blePairState, BlePair.State.Error(ctx.getString(R.string.bt_unavailable)))
                return
            }
            if (!btAdapter.isEnabled()) {
                // Stored first, so the action is kept even if the launch below fails.
                setAddObjectSheetPendingBleAction(pendingBleActionState, checkAndStart)
                try {
                    bleEnableLauncher.launch(Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"))
                } catch (e: SecurityException) {
                    // A SecurityException from the launch is shown as a pairing error instead of
                    // propagating.
                    AddObjectSheetHelper.setBlePairState(blePairState, BlePair.State.Error(ctx.getString(R.string.bt_no_permission)))
                }
                return
            }
            checkAndStart()
            return
        }
        // In device-claim mode a pending claim host is used, otherwise the configured server.
        val pendingClaim = AppState.pendingClaimHost.value
        // The pending claim host is used only when it is non-null and claim mode is on; otherwise
        // the configured server host is used.
        val serverHost = pendingClaim?.takeIf { addObjectSheetDeviceClaimMode(deviceClaimModeState) }
            ?: Prefs.getServerHost()
        val maxNums = AppState.maxNumbersOn(serverHost)
        val usedNums = AppState.numbersOn(serverHost)
        // The limit blocks only a registered host; with max 3 and used 3 a registered host gets
        // the message and returns with loading untouched, while an unregistered host goes on to
        // save.
        if (usedNums >= maxNums) {
            if (Prefs.isHostRegistered()) {
                AppState.limitReachedMsg.value = ctx.getString(R.string.add_object_limit_reached, maxNums)
                return
            }
        }
        // Loading and step "1/3" are set before the coroutine starts, so progress shows at once.
        setAddObjectSheetLoading(loadingState, true)
        setAddObjectSheetSavingStep(savingStepState, "1/3")
        val name = addObjectSheetName(nameState)
        val phone = addObjectSheetPhone(phoneState)
        val objType = addObjectSheetObjType(objTypeState)
        val webhookUrl = addObjectSheetWebhookUrl(webhookUrlState)
        val webhookSecret = addObjectSheetWebhookSecret(webhookSecretState)
        val webhookFormat = addObjectSheetWebhookMode(webhookModeState)
        val webhookEnabled = addObjectSheetWebhookToggle(webhookToggleState)
        // When hangup is disabled, 0 is sent in place of the stored seconds.
        val voiceHangupSec = if (addObjectSheetHangupEnabled(hangupEnabledState)) addObjectSheetHangupSec(hangupSecState) else 0
        val claimMode = addObjectSheetDeviceClaimMode(deviceClaimModeState)
        val claimCode = addObjectSheetClaimCode(claimCodeState)
        // All field values were copied above on the calling thread; addObjectSave gets the state
        // holders for the saving step, loading, claim error and device credentials so it can
        // update them as the save runs.
        saveScope.launch {
            addObjectSave(
                curName = name,
                curPhone = phone,
                curType = objType,
                curWhToggle = webhookEnabled,
                curWhUrl = webhookUrl,
                curWhSecret = webhookSecret,
                curHangup = voiceHangupSec,
                curWhMode = webhookFormat,
                curClaimMode = claimMode,
                curClaimCode = claimCode,
                targetHost = serverHost,
                phonePermLauncher = phonePermLauncher,
                savingStep = savingStepState,
                ctx = ctx,
                loading = loadingState,
                claimError = claimErrorState,
                deviceCreds = deviceCredsState,
                onCreated = onCreated,
                onError = onError
            )
        }
    }
}
