/*
 * Coroutine body that calls ObjectMove.moveBle on whatever dispatcher launched it, then switches
 * to Dispatchers.Main so MoveResultHandler can update the Compose moving state and either dismiss
 * or report an error.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState
import com.calvovik.app.data.BleObject
import com.calvovik.app.store.ObjectMove
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class MoveBleObjectJob(
  private val obj: BleObject,
  private val to: String,
  private val onDismiss: () -> Unit,
  private val moving: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val result = ObjectMove.moveBle(obj.id, to)
    withContext(Dispatchers.Main) {
      MoveResultHandler(result, onDismiss, moving).invoke(this)
    }
  }
}
