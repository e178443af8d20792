/*
 * Callback that hides the offline notice by lowering its shared app-state flag.
 */
package com.calvovik.app

import com.calvovik.app.data.AppState

internal object HideOfflineNotice : () -> Unit {
    override fun invoke() { AppState.offlineNotice.value = false }
}
