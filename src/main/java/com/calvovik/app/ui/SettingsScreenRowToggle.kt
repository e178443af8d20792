/*
 * Returns a lambda that flips rowOpen each time it is invoked.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

private fun SettingsScreenRowToggle(rowOpen: MutableState<Boolean>) = { rowOpen.value = !rowOpen.value }
