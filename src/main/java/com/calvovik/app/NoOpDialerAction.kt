/*
 * Callback whose invocation has no effect; it keeps no state and takes no input.
 */
package com.calvovik.app

internal object NoOpDialerAction : () -> Unit {
    override fun invoke() {}
}
