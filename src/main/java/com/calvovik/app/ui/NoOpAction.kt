package com.calvovik.app.ui

/**
 * One shared, stateless handler; invoking it changes nothing.
 * Shared handler for controls that need an onClick but must do nothing.
 */
internal object NoOpAction : () -> Unit {
    override fun invoke() {
        // Intentionally does nothing.
    }
}
