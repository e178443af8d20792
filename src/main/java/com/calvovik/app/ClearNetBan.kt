package com.calvovik.app

import com.calvovik.app.data.AppState

/** Закрыть предупреждение без похода в настройки. */
internal object ClearNetBan : () -> Unit {
    override fun invoke() {
        // Only the warning is cleared; no settings screen is opened.
        AppState.netBan.value = null
    }
}
