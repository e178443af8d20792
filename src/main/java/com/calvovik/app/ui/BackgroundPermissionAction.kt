/*
 * A no-argument callback that picks which system screen to open based on whether background
 * location is already granted. If it is, battery optimization settings open; if not, a runtime
 * request or the app details screen opens, depending on API level.
 */
package com.calvovik.app.ui

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import com.calvovik.app.util.Oem

/**
 * bgLocOk is fixed at construction, so the choice reflects the grant state when this object was
 * built, not at click time.
 */
class BackgroundPermissionAction(
    private val bgLocOk: Boolean,
    private val bgLocLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val ctx: Context,
) : () -> Unit {
    override fun invoke() {
        if (!bgLocOk) { // no background location
            if (Build.VERSION.SDK_INT == 29) {
                // A10: try native grant, if not — settings
                try { bgLocLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION) }
                catch (e: Exception) { Oem.openAppDetails(ctx) }
            } else Oem.openAppDetails(ctx) // other versions: App info
        } else Oem.openBatteryOptimizationSettings(ctx)
    }
}
