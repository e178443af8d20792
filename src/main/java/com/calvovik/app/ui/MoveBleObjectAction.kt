/*
 * Click handler that starts moving a BLE object to a host: it closes the confirmation, sets
 * moving, and launches MoveBleObjectJob on the IO dispatcher.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState
import com.calvovik.app.data.BleObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class MoveBleObjectAction(
  private val moveScope: CoroutineScope,
  private val confirmMove: MutableState<Boolean>,
  private val moving: MutableState<Boolean>,
  private val targetHost: MutableState<String>,
  private val obj: BleObject,
  private val onDismiss: () -> Unit,
) : () -> Unit {
  override fun invoke() {
    confirmMove.value = false
    moving.value = true
    // Snapshot the host before launching so later picks can't alter this move.
    val to = targetHost.value
    moveScope.launch(Dispatchers.IO, block = MoveBleObjectJob(obj, to, onDismiss, moving))
  }
}
