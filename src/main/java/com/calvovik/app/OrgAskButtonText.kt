/*
 * Picks a button label from two flags, and alreadyGranted wins over hasObjects. For example, both
 * true gives org_ask_open_list, only hasObjects gives org_ask_grant, and neither gives
 * org_ask_add_object.
 */
package com.calvovik.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

@Composable
internal fun RowScope.OrgAskButtonText(
    alreadyGranted: Boolean,
    hasObjects: Boolean,
) {
    Text(
        stringResource(
            if (alreadyGranted) com.calvovik.app.R.string.org_ask_open_list
            else if (hasObjects) com.calvovik.app.R.string.org_ask_grant
            else com.calvovik.app.R.string.org_ask_add_object
        )
    )
}
