/*
 * Clears the pending codeThen action before calling then, so it is gone even if then throws.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

internal class CodeThenClear(
    private val then: () -> Unit,
    private val codeThen: MutableState<(() -> Unit)?>,
) : () -> Unit {
    override fun invoke() {
        codeThen.value = null; then()
    }
}
