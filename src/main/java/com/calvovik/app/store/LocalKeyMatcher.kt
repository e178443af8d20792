/*
 * Given an id, returns a predicate matching GuestBleObject items whose localKeyId equals it.
 */
package com.calvovik.app.store

import com.calvovik.app.data.GuestBleObject

private val localKeyMatcher = { localKeyId: Int ->
    val matcher: (GuestBleObject) -> Boolean = { it.localKeyId == localKeyId }
    matcher
}
