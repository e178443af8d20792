/*
 * Shows a one-line hint in a rule card, using the guest wording when isIncoming is true and the
 * general confirmation hint otherwise.
 */
package com.calvovik.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.calvovik.app.R

internal class RuleCardHintLambda(private val isIncoming: Boolean) {
    @Composable
    operator fun invoke(ruleCard: ColumnScope) {
        // Text size comes from bodySmall and colour from onSurfaceVariant, both read from the
        // current MaterialTheme.
        Text(
            stringResource(
                if (isIncoming) R.string.automation_confirm_hint_guest else R.string.automation_confirm_hint,
            ),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
