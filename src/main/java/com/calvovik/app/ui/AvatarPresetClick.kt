/*
 * Adapts a preset-pick callback into a no-argument handler bound to one index.
 */
package com.calvovik.app.ui

internal class AvatarPresetClick(
  private val onPickPreset: (Int) -> Unit,
  private val index: Int,
) : () -> Unit {
  override fun invoke() = onPickPreset(index)
}
