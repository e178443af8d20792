/*
 * Drops the pending codeThen action without ever running it.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

internal class CodeThenDismiss(
    private val codeThen: MutableState<(() -> Unit)?>,
) : () -> Unit {
    override fun invoke() { codeThen.value = null }
}
