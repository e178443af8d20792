/*
 * A no-argument callback that calls Oem.openAutostartSettings with the stored context.
 */
package com.calvovik.app.ui

import android.content.Context
import com.calvovik.app.util.Oem

class AutostartAction(
    private val ctx: Context,
) : () -> Unit {
    override fun invoke() {
        Oem.openAutostartSettings(ctx)
    }
}
