/*
 * Callback that clears the shared key-rejected state by resetting it to null.
 */
package com.calvovik.app

import com.calvovik.app.data.AppState

internal object ClearKeyRejected : () -> Unit {
    override fun invoke() { AppState.keyRejected.value = null }
}
