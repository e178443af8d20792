package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

/**
 * Same behavior as MoveTargetPick: stores this host as the move target.
 */
internal class MoveTargetPickAlt(
  private val host: String,
  private val targetHost: MutableState<String>,
) : () -> Unit {
  override fun invoke() { targetHost.value = host }
}
