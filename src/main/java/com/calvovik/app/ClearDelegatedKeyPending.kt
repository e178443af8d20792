/*
 * Callback that lowers the shared delegated-key-pending flag in app state.
 */
package com.calvovik.app

import com.calvovik.app.data.AppState

internal object ClearDelegatedKeyPending : () -> Unit {
    override fun invoke() { AppState.delegatedKeyPending.value = false }
}
