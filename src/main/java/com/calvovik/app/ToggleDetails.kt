/*
 * Callback that flips the given details flag, so each call alternates it between true and false.
 */
package com.calvovik.app

import androidx.compose.runtime.MutableState

internal class ToggleDetails(
    private val details: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke(): Unit = run { details.value = !details.value }
}
