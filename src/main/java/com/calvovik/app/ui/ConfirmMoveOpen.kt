/*
 * No-argument handler that sets the shared confirmMove flag to true.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

internal class ConfirmMoveOpen(
  private val confirmMove: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() { confirmMove.value = true }
}
