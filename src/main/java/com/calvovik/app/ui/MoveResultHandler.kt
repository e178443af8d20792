/*
 * Applies a move result on the caller's context: it always clears moving first, then dismisses on
 * Result.OK or sets the global network error snack for any other result.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState
import com.calvovik.app.R
import com.calvovik.app.data.AppState
import com.calvovik.app.store.ObjectMove
import kotlinx.coroutines.CoroutineScope

internal class MoveResultHandler(
  private val result: ObjectMove.Result,
  private val onDismiss: () -> Unit,
  private val moving: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    moving.value = false
    if (result == ObjectMove.Result.OK) onDismiss()
    else AppState.errorSnack.value = R.string.network_error
  }
}
