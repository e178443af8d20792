/*
 * Click handler that puts its key's host into the app-wide restore offer state.
 */
package com.calvovik.app.ui

import com.calvovik.app.data.AppState
import com.calvovik.app.data.HostKeyInfo

internal class SetRestoreOffer(
    private val k: HostKeyInfo,
) : () -> Unit {
    override fun invoke() {
        AppState.restoreOffer.value = k.host
    }
}
