package com.calvovik.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.calvovik.app.R
import com.calvovik.app.data.AppState
import com.calvovik.app.data.ObjAccess
import com.calvovik.app.store.Prefs

// Resets the new-key editor state after a key was issued and reports the outcome.
class ResetNewKeyStateAction(
  private val chosenOrg: Int?,
  private val snack: (String) -> Unit,
  private val ctx: Context,
  private val landed: Boolean,
  private val keyUrl: String,
  private val newKeyOrgId: MutableState<Int?>,
  private val newKeyOrgHost: MutableState<String?>,
  private val issueTappedAt: MutableState<Long>,
  private val newKeyLabel: MutableState<String>,
  private val newKeyWelcome: MutableState<String>,
  private val newKeyNumbers: MutableState<Set<Int>>,
  private val newKeyBles: MutableState<Set<Int>>,
  private val newKeyAccess: MutableState<Map<Int, ObjAccess>>,
  private val draftKeyId: MutableState<Int?>,
  private val addForOrg: MutableState<Boolean>,
  private val showAddSheet: MutableState<Boolean>,
  private val secureShare: MutableState<String?>,
) : () -> Unit {
  override fun invoke() {
    // A key issued for an org clears the pending-org notice.
    if (chosenOrg != null) {
      AppState.pendingOrgCode.value = null
      AppState.pendingOrgName.value = null
      // Clears the stored pending org only when it matches the org this key was issued for.
      if (Prefs.pendingOrgId == chosenOrg) Prefs.clearPendingOrg()
      snack(ctx.getString(R.string.org_key_issued))
    }
    // Every editor field is reset, so the next add sheet starts empty. The sheet is closed last.
    newKeyOrgId.value = null
    newKeyOrgHost.value = null
    // Zero is the reset value for the issue tap time.
    issueTappedAt.value = 0L
    newKeyLabel.value = ""
    newKeyWelcome.value = ""
    newKeyNumbers.value = emptySet()
    newKeyBles.value = emptySet()
    newKeyAccess.value = emptyMap()
    draftKeyId.value = null
    addForOrg.value = false
    showAddSheet.value = false
    // Personal keys: share the link if the key reached the server, otherwise tell the user.
    if (chosenOrg == null) {
      // Org keys get no share link here, only the issued notice above.
      if (landed) secureShare.value = keyUrl
      else snack(ctx.getString(R.string.key_not_on_server_yet))
    }
  }
}
