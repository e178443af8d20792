package com.calvovik.app.ui

import android.util.Base64

import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import com.calvovik.app.data.AppState
import com.calvovik.app.net.Api
import com.calvovik.app.store.Crypto
import com.calvovik.app.store.Prefs
import com.calvovik.app.store.Vault

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Click handler for issuing a key. It writes through the passed MutableState holders so that
 * resetting the form also updates the composition that owns them.
 */
internal class IssueKeyAction(private val scope: CoroutineScope, private val issueTappedAtDelegate: androidx.compose.runtime.MutableState<Long>, private val newKeyOrgIdDelegate: androidx.compose.runtime.MutableState<Int?>, private val newKeyLabelDelegate: androidx.compose.runtime.MutableState<String>, private val defaultName: String, private val newKeyNumbersDelegate: androidx.compose.runtime.MutableState<Set<Int>>, private val newKeyWelcomeDelegate: androidx.compose.runtime.MutableState<String>, private val newKeyBlesDelegate: androidx.compose.runtime.MutableState<Set<Int>>, private val newKeyAccessDelegate: androidx.compose.runtime.MutableState<Map<Int, com.calvovik.app.data.ObjAccess>>, private val draftKeyIdDelegate: androidx.compose.runtime.MutableState<Int?>, private val numbers: List<com.calvovik.app.data.HostNumberInfo>, private val snack: (String) -> Unit, private val ctx: android.content.Context, private val newKeyOrgHostDelegate: androidx.compose.runtime.MutableState<String?>, private val addForOrgDelegate: androidx.compose.runtime.MutableState<Boolean>, private val showAddSheetDelegate: androidx.compose.runtime.MutableState<Boolean>, private val secureShareDelegate: androidx.compose.runtime.MutableState<String?>) : () -> Unit {

    private var issueTappedAt by issueTappedAtDelegate
    private var newKeyOrgId by newKeyOrgIdDelegate
    private var newKeyLabel by newKeyLabelDelegate
    private var newKeyNumbers by newKeyNumbersDelegate
    private var newKeyWelcome by newKeyWelcomeDelegate
    private var newKeyBles by newKeyBlesDelegate
    private var newKeyAccess by newKeyAccessDelegate
    private var draftKeyId by draftKeyIdDelegate
    private var newKeyOrgHost by newKeyOrgHostDelegate
    private var addForOrg by addForOrgDelegate
    private var showAddSheet by showAddSheetDelegate
    private var secureShare by secureShareDelegate

            override operator fun invoke() {
                // Double-tap guard: ignore repeat taps within 10 s.
                val now = System.currentTimeMillis()
                // The form reset below sets issueTappedAt back to 0, so this guard blocks taps
                // only while an issue is in flight or within 10 s of the last tap.
                if (now - issueTappedAt < 10_000) return
                issueTappedAt = now
                // A key opened for an organization is labelled with the organization's name.
                val selOrgId = newKeyOrgId
                val selOrg = selOrgId?.let { oid -> AppState.knownOrgs.firstOrNull { it.id == oid } }
                // The organization name wins over the typed label, and the typed label wins over
                // defaultName. For example, a blank label with no organization gives defaultName.
                val label = newKeyLabel.ifBlank { defaultName }.let { selOrg?.name ?: it }
                // Register the host in the background if that has not happened yet.
                if (!Prefs.isHostRegistered()) {
                    scope.launch(Dispatchers.IO) {
                        registerHost()
                    }
                }
                // The selections are copied here because the same coroutine clears the form
                // afterwards.
                val chosen = newKeyNumbers.toList()
                // Organization keys carry no welcome message.
                val welcomeTxt = if (newKeyOrgId != null) "" else newKeyWelcome.trim()
                val chosenBles = newKeyBles.toList()
                val chosenAccess = newKeyAccess
                val draftId = draftKeyId // null = new key; set = editing a draft in-progress
                scope.launch(Dispatchers.IO) {
                    // Editing a draft reuses its user key and id; a fresh key gets a new
                    // user key and a new pending id.
                    val userKey = draftId?.let { Prefs.getKeyPlain("", it) } ?: Prefs.genUserKey()
                    val localId = draftId ?: Prefs.nextPendingHostKeyId()
                    // Per-door BLE sharing for this key follows the selection.
                    AppState.bleObjects.forEach { b -> Prefs.setBleSharedToKey("", localId, b.id, b.id in chosenBles) }
                    // A draft keeps its existing guest key.
                    val prevGuestKey = draftId?.let { Prefs.getKeyGuestKey("", it) }
                    val packed = Vault.buildGuestBundle(
                        Vault.GuestBundlePayload(chosen, welcomeTxt, localId, kGuestOverride = prevGuestKey)
                    )
                    val guestKeyBytes = packed.first
                    val bundleCipher = packed.second
                    Prefs.saveKeyPlain("", localId, userKey)        // persist/refresh (re-renders)
                    Prefs.setKeyGuestKey("", localId, guestKeyBytes) // persistent guest-revocation key source
                    Prefs.setOwnerGuestLabel("", localId, label)
                    if (welcomeTxt.isNotBlank()) Prefs.setKeyWelcome("", localId, welcomeTxt)
                    // URL-safe, unpadded, single-line Base64 keeps the value usable inside a URL
                    // or a stored string.
                    val guestKeyB64 = Base64.encodeToString(guestKeyBytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
                    val keyOrgId = newKeyOrgId
                    // A blank pending code is treated as absent and stored as "" below; a null
                    // orgId is stored as 0.
                    val keyOrgPendingCode = pendingCodeFor(keyOrgId).takeIf { it.isNotBlank() }
                    val keyOrgHost = Api.hostOfNumbers(chosen, chosenBles)
                    val pk = Prefs.PendingHostKey(
                        localId = localId, userKey = userKey, label = label,
                        numberIds = chosen, forceWhenBusy = false, bundleCipher = bundleCipher,
                        kGuestB64 = guestKeyB64,
                        orgCode = keyOrgPendingCode ?: "", orgId = keyOrgId ?: 0,
                        delegateDepth = 0,
                        orgLabels = if (keyOrgId != null) orgLabelsFor(numbers, chosen) else emptyMap(),
                        bleIds = chosenBles,
                        // Organization keys cover all organization doors; personal keys take
                        // per-door access from the picker.
                        access = if (keyOrgId != null) emptyMap()
                                 else accessOf(chosen + chosenBles, chosenAccess, Prefs.defaultObjAccess),
                        host = keyOrgHost,
                    )
                    // Save as a pending entry; editing a draft updates it in place.
                    if (draftId == null) Prefs.addPendingHostKey(pk) else Prefs.updatePendingHostKey(pk)
                    // The secrets sit after '#', and browsers do not send a URL fragment to the
                    // server. The user key and the guest key are joined with no separator.
                    val link = "https://${keyOrgHost}/key#${userKey}${Crypto.base64UrlEncode(guestKeyBytes)}"
                    AppState.activeDraftKeyId.value = null   // clear for next draft
                    // Wait up to 8 s for the key upload.
                    withTimeoutOrNull(8_000) { awaitKeyUpload() }
                    // The key is no longer pending once it has been taken over.
                    val keyUploaded = Prefs.pendingHostKeys.none { it.localId == localId }
                    // Compose state is written on the main thread.
                    withContext(Dispatchers.Main) {
                        showAddSheet = false
                        if (keyOrgId != null) addForOrg = false
                        // Reset the form for the next key.
                        newKeyOrgId = null
                        newKeyOrgHost = null
                        newKeyLabel = ""
                        newKeyWelcome = ""
                        newKeyNumbers = emptySet()
                        newKeyBles = emptySet()
                        newKeyAccess = emptyMap()
                        draftKeyId = null
                        // Clearing the timestamp lets the next tap through immediately, instead of
                        // waiting out the 10 s window.
                        issueTappedAt = 0L
                        // Show the share link only once the key is no longer pending.
                        if (keyUploaded) {
                            secureShare = link
                        }
                    }
                }
            }
}
