/*
 * Dismisses the restore report by setting its shared state to null.
 */
package com.calvovik.app

import com.calvovik.app.data.AppState

/** Закрыть отчёт о восстановлении. */
internal object ClearRestoreReport : () -> Unit {
    override fun invoke() {
        AppState.restoreReport.value = null
    }
}
