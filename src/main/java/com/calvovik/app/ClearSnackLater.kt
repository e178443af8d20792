/*
 * Waits three seconds, then blanks the snack text and nulls its level; if the coroutine is
 * cancelled during the delay, both are left unchanged.
 */
package com.calvovik.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun clearSnackLater(
    snack: MutableState<String>,
    snackLevel: MutableState<String?>,
) {
    delay(3_000)
    snack.value = ""
    snackLevel.value = null
}
