/*
 * Labels a slot index as "i=Y" or "i=N" from the stored guest-stream flag for this key's host, id
 * and that index, e.g. 2=N.
 */
package com.calvovik.app.ui

import com.calvovik.app.data.HostKeyInfo
import com.calvovik.app.store.Prefs

class GuestStreamLabel(private val key: HostKeyInfo) : (Int) -> CharSequence {
    override fun invoke(i: Int): CharSequence {
        return "$i=" + (if (Prefs.getAllowGuestStream(key.host, key.id, i)) "Y" else "N")
    }
}
