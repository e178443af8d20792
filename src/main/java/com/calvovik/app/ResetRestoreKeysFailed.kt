/*
 * Callback that resets the shared restore-keys-failed value to zero.
 */
package com.calvovik.app

import com.calvovik.app.data.AppState

internal object ResetRestoreKeysFailed : () -> Unit {
    override fun invoke() { AppState.restoreKeysFailed.value = 0 }
}
