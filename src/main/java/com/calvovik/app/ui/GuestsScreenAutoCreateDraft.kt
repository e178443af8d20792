/*
 * Returns the id of the guest key draft, creating it on first use from the new-key form state.
 * Creation gets ids from Prefs, builds a guest bundle with Vault, saves the key data, queues a
 * PendingHostKey and appends a pending HostKeyInfo to AppState.hostKeys. It then stores the id in
 * draftKeyId and AppState.activeDraftKeyId.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState
import com.calvovik.app.data.AppState
import com.calvovik.app.data.HostKeyInfo
import com.calvovik.app.data.HostNumberInfo
import com.calvovik.app.data.ObjAccess

internal class GuestsScreenAutoCreateDraft(
    private val draftKeyId: MutableState<Int?>,
    private val newKeyNumbers: MutableState<Set<Int>>,
    private val newKeyOrgId: MutableState<Int?>,
    private val newKeyLabel: MutableState<String>,
    private val defaultName: String,
    private val newKeyWelcome: MutableState<String>,
    private val newKeyBles: MutableState<Set<Int>>,
    private val numbers: List<HostNumberInfo>,
    private val newKeyAccess: MutableState<Map<Int, ObjAccess>>
) : Function0<Int?> {
    override fun invoke(): Int? {
        // An existing draft id short-circuits creation, so a second invocation does not queue a
        // second pending key.
        draftKeyId.value?.let { return it }
        // No draft yet: build the guest bundle locally and register
        // the new key as pending.
        val selected = newKeyNumbers.value.toList()
        val allOrgs = AppState.knownOrgs
        val chosenOrgId = newKeyOrgId.value
        // The org name wins; otherwise the label, falling back to the
        // default name when the label is blank.
        val name = chosenOrgId?.let { oid -> allOrgs.find { it.id == oid }?.name }
            ?: newKeyLabel.value.ifBlank { defaultName }
        // Org keys get an empty welcome; manual keys use the trimmed text, and a blank result is
        // skipped when the welcome is saved below.
        val welcome = if (chosenOrgId != null) "" else newKeyWelcome.value.trim()
        val userKey = com.calvovik.app.store.Prefs.genUserKey()
        val prefId = com.calvovik.app.store.Prefs.nextPendingHostKeyId()
        // The host string is built from both the selected numbers and the selected BLE ids, and it
        // is stored on both the pending key and the HostKeyInfo.
        val hostStr = com.calvovik.app.net.Api.hostOfNumbers(selected, newKeyBles.value.toList())
        // Every known BLE object gets an explicit shared flag for the new id, which is true only
        // when that object is in newKeyBles.
        com.calvovik.app.data.AppState.bleObjects.forEach { b ->
            com.calvovik.app.store.Prefs.setBleSharedToKey("", prefId, b.id, b.id in newKeyBles.value)
        }
        val selectedBles = newKeyBles.value.toList()
        val bundle = com.calvovik.app.store.Vault.buildGuestBundle(
            com.calvovik.app.store.Vault.GuestBundlePayload(
                selected, welcome, prefId
            )
        )
        // The first element is the guest key bytes, saved raw and as URL-safe Base64; the second
        // goes into the pending key as bundleCipher.
        val guestKey = bundle.first
        val bundleCipher = bundle.second
        com.calvovik.app.store.Prefs.saveKeyPlain("", prefId, userKey)
        com.calvovik.app.store.Prefs.setKeyGuestKey("", prefId, guestKey)
        com.calvovik.app.store.Prefs.setOwnerGuestLabel("", prefId, name)
        if (welcome.isNotBlank()) com.calvovik.app.store.Prefs.setKeyWelcome("", prefId, welcome)
        val guestKeyB64 = android.util.Base64.encodeToString(
            guestKey,
            android.util.Base64.URL_SAFE or android.util.Base64.NO_PADDING or android.util.Base64.NO_WRAP
        )
        // Per-number org owners are kept only for org keys.
        val orgLabels = if (chosenOrgId != null) orgLabelsFor(numbers, selected) else emptyMap()
        // Without a chosen org, orgId falls back to 0. accessOf receives number ids and BLE ids in
        // one list, so the access map covers both kinds of object.
        com.calvovik.app.store.Prefs.addPendingHostKey(
            com.calvovik.app.store.Prefs.PendingHostKey(
                prefId, userKey, name, selected, false, bundleCipher, guestKeyB64,
                orgCode = pendingCodeFor(chosenOrgId),
                orgId = chosenOrgId ?: 0,
                delegateDepth = 0,
                orgLabels = orgLabels,
                bleIds = selectedBles,
                // Org keys start with no access map; manual keys start
                // from the default object access.
                access = if (chosenOrgId != null) emptyMap()
                    else accessOf(selected + newKeyBles.value, newKeyAccess.value, com.calvovik.app.store.Prefs.defaultObjAccess),
                host = hostStr
            )
        )
        // orgName is resolved from knownOrgs the same way as name, so it is null when no org is
        // chosen or its id is not found.
        AppState.hostKeys.add(
            HostKeyInfo(
                hostStr, prefId, name, selected, "auto", false,
                pending = true,
                userKey = userKey,
                orgId = chosenOrgId,
                orgName = chosenOrgId?.let { oid -> allOrgs.find { it.id == oid }?.name }
            )
        )
        draftKeyId.value = prefId
        AppState.activeDraftKeyId.value = prefId
        // Enable sharing on the new key for every selected BLE object.
        newKeyBles.value.forEach { bleId ->
            com.calvovik.app.store.Prefs.setBleSharedToKey("", prefId, bleId, true)
        }
        return prefId
    }
}
