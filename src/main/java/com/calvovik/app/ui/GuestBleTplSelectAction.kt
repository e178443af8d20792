package com.calvovik.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.calvovik.app.R
import com.calvovik.app.data.BleObject
import com.calvovik.app.store.Prefs

/**
 * Auto-creates a draft key, shares the BLE object [b] with it and opens the
 * guest-BLE template target ([guestBleTplFor]).
 */
class GuestBleTplSelectAction(
  private val autoCreateDraft: () -> Int,
  private val b: BleObject,
  private val ctx: Context,
  private val guestBleTplFor: MutableState<TplTarget?>,
) : () -> Unit {
  override fun invoke() {
    val id = autoCreateDraft()
    // The draft key gets the object before the guest template target is set. A blank label shows
    // the default object name.
    Prefs.setBleSharedToKey("", id, b.id, true)
    guestBleTplFor.value = TplTarget("", id, b.id,
      b.label.ifBlank { ctx.getString(R.string.ble_object_default) })
  }
}
