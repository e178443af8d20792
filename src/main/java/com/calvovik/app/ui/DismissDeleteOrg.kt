/*
 * Closes the delete-organization confirmation by clearing the pending org, without deleting
 * anything.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

import com.calvovik.app.data.AppState

internal class DismissDeleteOrg(private val confirmDeleteOrg: MutableState<AppState.KnownOrg?>) : () -> Unit {
    override fun invoke() { confirmDeleteOrg.value = null }
}
