/*
 * Builds a HostKeyInfo from the pending key and the chosen settings, then upserts it into
 * AppState.hostKeys by local id, so saving the same key again replaces its entry instead of adding
 * a duplicate.
 */
package com.calvovik.app.ui

import com.calvovik.app.data.AppState
import com.calvovik.app.data.HostKeyInfo
import com.calvovik.app.store.Prefs

// Inserts the new host key into AppState.hostKeys, or replaces the entry with the same local id.
class SaveHostKeyAction(
  private val pending: Prefs.PendingHostKey,
  private val chosenOrg: Int?,
  private val keyHost: String,
  private val localId: Int,
  private val effectiveLabel: String,
  private val selectedIds: List<Int>,
  private val userKey: String?,
  private val selectedBles: List<Int>,
) : () -> Unit {
  override fun invoke() {
    // The org name stays null when no org was chosen or the id is not among known orgs.
    val matchedOrg = if (chosenOrg != null) AppState.knownOrgs.firstOrNull { it.id == chosenOrg }?.name else null
    val hk = HostKeyInfo(
      keyHost, localId, effectiveLabel, selectedIds, "auto", false, true, userKey, chosenOrg, matchedOrg,
      bleIds = selectedBles, access = pending.access,
    )
    val k = AppState.hostKeys
    val i = k.indexOfFirst { it.id == localId }
    // A match keeps the entry's list position. Otherwise the key is appended.
    if (i >= 0) k[i] = hk else k.add(hk)
  }
}
