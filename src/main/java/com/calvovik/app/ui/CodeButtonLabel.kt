/*
 * Code button label that reads codeSet and shows the change-code text when it is true, otherwise
 * the set-code text.
 */
package com.calvovik.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.calvovik.app.R

@Composable
internal fun RowScope.CodeButtonLabel(
    codeSet: MutableState<Boolean>,
) {
    Text(
        stringResource(
            if (codeSet.value) R.string.code_change else R.string.code_set,
        ),
    )
}
