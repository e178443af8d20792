/*
 * Callback that dismisses any force-update request by setting its shared state to null.
 */
package com.calvovik.app

import com.calvovik.app.data.AppState

internal object ClearForceUpdate : () -> Unit { override fun invoke() { AppState.forceUpdate.value = null } }
