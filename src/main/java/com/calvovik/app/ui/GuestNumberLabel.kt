/*
 * Maps a GuestNumberInfo to its label as a reusable function object.
 */
package com.calvovik.app.ui

import com.calvovik.app.data.GuestNumberInfo

internal object GuestNumberLabel : (GuestNumberInfo) -> CharSequence {
    override fun invoke(it: GuestNumberInfo): CharSequence = it.label
}
