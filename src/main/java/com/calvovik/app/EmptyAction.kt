/*
 * Shared callback that does nothing, for places that need a no-argument action.
 */
package com.calvovik.app

internal object EmptyAction : () -> Unit {
    override fun invoke() {}
}
