/*
 * Shows the localized warning that the backup password is too short, passing minLen as the format
 * argument of backup_pass_short.
 */
package com.calvovik.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.calvovik.app.R

internal class BackupPassShortText(
    private val minLen: Int,
) {
    @Composable
    operator fun invoke() {
        Text(stringResource(R.string.backup_pass_short, minLen))
    }
}
