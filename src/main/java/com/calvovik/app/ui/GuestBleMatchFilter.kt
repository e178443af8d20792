package com.calvovik.app.ui

import com.calvovik.app.data.GuestBleObject

// Matches guest BLE objects with the same local key id and BLE id as gb.
class GuestBleMatchFilter(private val gb: GuestBleObject) : Function1<GuestBleObject, Boolean> { override operator fun invoke(it: GuestBleObject): Boolean = it.localKeyId == gb.localKeyId && it.bleId == gb.bleId }
