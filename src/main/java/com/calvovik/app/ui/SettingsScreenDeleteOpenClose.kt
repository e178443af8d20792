/*
 * Returns a lambda that sets deleteOpen to false whenever it is invoked.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

private fun SettingsScreenDeleteOpenClose(deleteOpen: MutableState<Boolean>) = { deleteOpen.value = false }
