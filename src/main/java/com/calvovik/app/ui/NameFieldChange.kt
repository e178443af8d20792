/*
 * Text-field change handler that sanitizes input before storing it in the name state.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

internal class NameFieldChange(
  private val name: MutableState<String>,
) : (String) -> Unit {
  override fun invoke(it: String) {
    // Single-line label, capped at 64 characters
    name.value = it.replace("\n", "").replace("\r", "").take(64)
  }
}
