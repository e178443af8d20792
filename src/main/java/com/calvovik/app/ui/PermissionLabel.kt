/*
 * Text label, drawn in a RowScope, matching BackgroundPermissionAction's choice: app settings
 * without background location, battery settings once granted.
 */
package com.calvovik.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.calvovik.app.R

@Composable
fun RowScope.PermissionLabel(bgLocOk: Boolean) {
    Text(
        stringResource(if (!bgLocOk) R.string.perm_open_app_settings else R.string.perm_open_battery_settings)
    )
}
