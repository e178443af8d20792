package com.calvovik.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.calvovik.app.R
import com.calvovik.app.data.BleObject
import com.calvovik.app.store.Prefs

/**
 * Auto-creates a draft key, shares the BLE object [bleObject] with it and opens the
 * shared-BLE template target ([bleTtlFor]).
 */
class BleTtlSelectAction(
  private val autoCreateDraft: () -> Int,
  private val bleObject: BleObject,
  private val ctx: Context,
  private val bleTtlFor: MutableState<TplTarget?>,
) : () -> Unit {
  override fun invoke() {
    val id = autoCreateDraft()
    // Shares the object with the new draft before setting the target. A blank label falls back to
    // the default object name.
    Prefs.setBleSharedToKey("", id, bleObject.id, true)
    bleTtlFor.value = TplTarget("", id, bleObject.id,
      bleObject.label.ifBlank { ctx.getString(R.string.ble_object_default) })
  }
}
