/*
 * Stateless Boolean callback that ignores its argument and does nothing.
 */
package com.calvovik.app.ui

internal data object NoOpBooleanHandler : (Boolean) -> Unit {
    override fun invoke(value: Boolean) = Unit
}
