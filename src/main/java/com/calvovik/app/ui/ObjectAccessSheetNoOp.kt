/*
 * A Boolean callback that ignores its argument and does nothing.
 */
package com.calvovik.app.ui

internal object ObjectAccessSheetNoOp : Function1<Boolean, Unit> {
    override fun invoke(it: Boolean) = Unit
}
