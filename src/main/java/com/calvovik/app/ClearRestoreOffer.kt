/*
 * Callback that withdraws the pending restore offer by nulling its shared state.
 */
package com.calvovik.app

import com.calvovik.app.data.AppState

internal object ClearRestoreOffer : () -> Unit {
    override fun invoke() { AppState.restoreOffer.value = null }
}
