/*
 * Saves a renamed BLE object: it updates Prefs and the in-memory list synchronously, dismisses,
 * then pushes the change to the server in the background.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState
import com.calvovik.app.data.AppState
import com.calvovik.app.data.BleObject
import com.calvovik.app.store.Prefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class SaveBleObjectAction(
  private val obj: BleObject,
  private val onDismiss: () -> Unit,
  private val scope: CoroutineScope,
  private val name: MutableState<String>,
) : () -> Unit {
  override fun invoke() {
    val upd = obj.copy(label = name.value)
    Prefs.updateBleObject(upd)
    val i = AppState.bleObjects.indexOfFirst { it.id == obj.id }
    // An id not in the list (index -1) leaves the list untouched, though Prefs still gets the
    // update.
    if (i >= 0) AppState.bleObjects[i] = upd
    onDismiss()
    scope.launch(Dispatchers.IO, block = UpdateBleObjectJob(upd))
  }
}
