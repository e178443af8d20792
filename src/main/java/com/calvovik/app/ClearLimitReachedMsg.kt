/*
 * Callback that removes the shared limit-reached message by setting it to null.
 */
package com.calvovik.app

import com.calvovik.app.data.AppState

internal object ClearLimitReachedMsg : () -> Unit { override fun invoke() { AppState.limitReachedMsg.value = null } }
