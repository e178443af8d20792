package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

/**
 * Stores this host as the move target; MoveTargetPickAlt does the same.
 */
internal class MoveTargetPick(
  private val host: String,
  private val targetHost: MutableState<String>,
) : () -> Unit {
  override fun invoke() { targetHost.value = host }
}
