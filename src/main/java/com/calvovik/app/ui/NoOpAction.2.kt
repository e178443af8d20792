package com.calvovik.app.ui

/**
 * Shared handler for controls that need an onClick but must do nothing.
 */
internal object NoOpAction : () -> Unit {
    override fun invoke() {
        // Intentionally does nothing.
    }
}
