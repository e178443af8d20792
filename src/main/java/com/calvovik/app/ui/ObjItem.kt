/*
 * Puts four kinds of list entries under one sealed type, so a when over ObjItem covers each case
 * and every entry carries a string key.
 */
package com.calvovik.app.ui

import com.calvovik.app.data.BleObject
import com.calvovik.app.data.GuestBleObject
import com.calvovik.app.data.GuestNumberInfo
import com.calvovik.app.data.GuestState
import com.calvovik.app.data.HostNumberInfo

/**
 * Un objeto mostrado en la lista. `key` = prefijo de tipo + ids.
 */
internal sealed class ObjItem(val key: String) {

    class Own(val n: HostNumberInfo) : ObjItem("h" + n.id)
    /**
     * Example: localId 3 and num.id 5 give key g3n5.
     */
    class Guest(val g: GuestState, val num: GuestNumberInfo) : ObjItem("g" + g.localId + "n" + num.id)
    class Ble(val b: BleObject) : ObjItem("b" + b.id)
    class GuestBle(val gb: GuestBleObject) : ObjItem("gb" + gb.localKeyId + "b" + gb.bleId)
}
