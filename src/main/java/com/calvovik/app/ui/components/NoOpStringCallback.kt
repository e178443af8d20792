package com.calvovik.app.ui.components

// Callback that ignores the string it receives.
internal object NoOpStringCallback : (String) -> Unit {
    /**
     * Stateless singleton, so all callers share one instance; messages vanish.
     */
    override fun invoke(msg: String) {
    }
}
