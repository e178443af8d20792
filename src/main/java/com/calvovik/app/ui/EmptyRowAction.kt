package com.calvovik.app.ui

/**
 * A single shared no-op instance serves every caller.
 */
object EmptyRowAction : () -> Unit {
    // Intentionally does nothing.
    override fun invoke() {}
}
