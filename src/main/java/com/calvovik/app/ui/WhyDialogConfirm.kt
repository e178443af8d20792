/*
 * Clears askOldFor and hands why on to setupFor, so the same reason moves from one dialog state to
 * the next.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

internal class WhyDialogConfirm(
    private val why: String,
    private val askOldFor: MutableState<String?>,
    private val setupFor: MutableState<String?>,
) : () -> Unit {
    override fun invoke() { askOldFor.value = null; setupFor.value = why }
}
