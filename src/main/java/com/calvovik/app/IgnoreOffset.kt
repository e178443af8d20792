package com.calvovik.app

import androidx.compose.ui.geometry.Offset

/**
 * One shared no-op for Offset callbacks; the offset is discarded.
 */
private object IgnoreOffset: Function1<Offset, Unit> {
    override fun invoke(offset: Offset) {
        // The offset is deliberately ignored.
    }
}
