/*
 * A single shared, stateless callback whose invoke does nothing at all.
 */
package com.calvovik.app.ui

internal object RowDismissNoop : () -> Unit {
    override fun invoke() {
    }
}
