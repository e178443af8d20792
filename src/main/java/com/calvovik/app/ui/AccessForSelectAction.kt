package com.calvovik.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.calvovik.app.R
import com.calvovik.app.data.BleObject

/**
 * Sets [accessFor] to open the access editor for the BLE object [bleObject].
 */
class AccessForSelectAction(
  private val bleObject: BleObject,
  private val ctx: Context,
  private val accessFor: MutableState<Triple<Int, String, Boolean>?>,
) : () -> Unit {
  override fun invoke() {
    // A blank label falls back to the default object name, and this action always passes false.
    accessFor.value = Triple(
      bleObject.id,
      bleObject.label.ifBlank { ctx.getString(R.string.ble_object_default) },
      false,
    )
  }
}
