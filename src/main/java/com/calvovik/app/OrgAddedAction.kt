/*
 * Click handler that clears AppState.orgJustAdded and then takes one of two paths. Either it moves
 * to tab 2 with a grant request, or it moves to tab 1 with an add-object request.
 */
package com.calvovik.app

import androidx.compose.runtime.MutableState
import com.calvovik.app.data.AppState

internal class OrgAddedAction(
    private val hasObjects: Boolean,
    private val alreadyGranted: Boolean,
    private val addedOrg: AppState.KnownOrg,
    private val userPickedTab: MutableState<Boolean>,
    private val tab: MutableState<Int>
): Function0<Unit> {
    override fun invoke() {
        AppState.orgJustAdded.value = null
        // Either flag picks the grant path; only when both are false does it request adding an
        // object.
        if (hasObjects || alreadyGranted) {
            AppState.requestGrantOrgHost.value = addedOrg.host
            // An already granted org stores 0 instead of its id; for example, id 7 with
            // alreadyGranted true stores 0.
            AppState.requestGrantOrg.value =
                if (alreadyGranted) 0 else addedOrg.id
            userPickedTab.value = true
            tab.value = 2
        } else {
            AppState.requestAddObject.value = true
            userPickedTab.value = true
            tab.value = 1
        }
    }
}
