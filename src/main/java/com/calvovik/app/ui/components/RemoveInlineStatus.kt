/*
 * Callback that removes this action's entry, keyed by action.key, from the shared
 * AppState.inlineStatuses map.
 */
package com.calvovik.app.ui.components

import com.calvovik.app.data.Action
import com.calvovik.app.data.AppState

// Clears this action's inline status.
internal class RemoveInlineStatus(private val action: Action) : () -> Unit {
    override fun invoke() {
        AppState.inlineStatuses.remove(action.key)
    }
}
