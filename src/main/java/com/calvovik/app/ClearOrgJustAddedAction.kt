/*
 * Callback that sets the shared AppState.orgJustAdded value back to null.
 */
package com.calvovik.app

import com.calvovik.app.data.AppState

internal object ClearOrgJustAddedAction: Function0<Unit> {
    override fun invoke() {
        AppState.orgJustAdded.value = null
    }
}
