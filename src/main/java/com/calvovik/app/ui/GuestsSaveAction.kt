package com.calvovik.app.ui

import androidx.compose.runtime.MutableState
import com.calvovik.app.data.AppState
import com.calvovik.app.data.HostKeyInfo
import com.calvovik.app.data.HostNumberInfo
import com.calvovik.app.data.ObjAccess
import com.calvovik.app.host.HostService
import com.calvovik.app.net.Api
import com.calvovik.app.store.Prefs
import com.calvovik.app.store.Vault
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Кнопка «Сохранить» редактора ключа: локальные настройки сразу, затем в фоне bundle, сервер и отзыв номеров. */
internal class GuestsSaveAction(
    private val k: HostKeyInfo, private val scope: CoroutineScope,
    private val editNums: MutableState<Set<Int>>, private val editLabel: MutableState<String>,
    private val editStream: MutableState<Map<Int, Boolean>>,
    private val editBles: MutableState<Set<Int>>,
    private val editIsOrg: Boolean,
    private val editWelcome: MutableState<String>,
    private val numbers: List<HostNumberInfo>,
    private val editAccess: MutableState<Map<Int, ObjAccess>>,
    private val editingKey: MutableState<HostKeyInfo?>,
) : () -> Unit {
    override fun invoke() {
            val ids = editNums.value.toList(); val label = editLabel.value.trim()
            editStream.value.forEach { (nid, on) -> Prefs.setAllowGuestStream(k.host, k.id, nid, on) }
            // Read once before the loop. 0 means no did was issued to the guest yet, so no BLE
            // revoke goes out.
            val prevBleGid = Prefs.peekBleGuestDid(k.host, k.id)
            // BLE-объекты, расшаренные этому ключу
            AppState.bleObjects.forEach { bo ->
                val was = Prefs.isBleSharedToKey(k.host, k.id, bo.id); val now = bo.id in editBles.value
                // `was` is read before this write, so the change is detected before the new flag
                // is stored.
                Prefs.setBleSharedToKey(k.host, k.id, bo.id, now)
                // гостю с уже выданным did сразу шлём отзыв (стал не расшарен) или обновление
                if (prevBleGid != 0 && was != now)
                    // `!now` is true when the object stopped being shared (revoke) and false when
                    // it was newly shared (update).
                    HostService.getInstance()?.sendBleRevoke(bo.id, prevBleGid, !now, k.host)
            }
            // Everything above runs synchronously on the caller. Everything below runs on IO, and
            // any exception ends in showGuestsSaveFailed on Main.
            scope.launch(Dispatchers.IO) {
                runCatching {
                // ── bundle: при сохранённом ключе гостя пересобираем под него, иначе создаём новый ──
                val guestKey = Prefs.getKeyGuestKey(k.host, k.id)
                // A stored guest key keeps the same gid across saves. Otherwise a new gid is
                // created and stored below, so the next save rebuilds instead.
                val (gid, bundle) = if (guestKey != null) guestKey to Vault.rebuildBundle(guestKey, ids, editWelcome.value.trim(), k.id, k.host)
                                    else Vault.buildGuestBundle(Vault.GuestBundlePayload(ids, editWelcome.value.trim(), k.id, k.host))
                if (guestKey == null) Prefs.setKeyGuestKey(k.host, k.id, gid)
                // ── сервер: состав + новый bundle ──
                Prefs.credsFor(k.host)?.let { (s, t) ->
                    val labelMap = if (editIsOrg) orgLabelsFor(numbers, ids) else null
                    val bids = editBles.value.toList()
                    // для org доступ по объектам не шлём; иначе только по выбранным номерам и BLE-объектам
                    val accessPayload = if (editIsOrg) null else
                        editAccess.value.filterKeys { it in ids || it in editBles.value }
                    Api.keyEdit(s, t, k.id, ids, label, k.forceWhenBusy, bundle, orgLabels = labelMap, bleIds = bids,
                        access = accessPayload, host = k.host)?.let {
                        val err = it.optString("error")
                        // A server error stops here, so revokes, key rotation and the local label
                        // and welcome are skipped. Without creds this step is skipped and the save
                        // continues.
                        if (err.isNotBlank()) { withContext(Dispatchers.Main) { showGuestsSaveFailed() }; return@launch }
                    }
                }
                val host = k.host
                val genDid = Prefs.getBleGuestDid(host, k.id)
                // Example: old {1,2,3} and new {2,4} means 1 and 3 are revoked, 4 is refreshed,
                // and 2 is left alone.
                val keepSet = ids.toSet(); val oldSet = k.numberIds.toSet()
                // socket revoke касается только номеров-устройств (type "device")
                val deviceIds = AppState.hostNumbers.filter { it.type == "device" }.map { it.id }.toSet()
                val prevGid = Prefs.peekBleGuestDid(host, k.id)
                // снятые номера: отзыв по выданному did, без него только лог
                for (nid in oldSet - keepSet) if (nid in deviceIds) {
                    if (prevGid != 0) HostService.getInstance()?.sendSocketRevoke(nid, prevGid, true)
                    else HostService.getInstance()?.log("socket revoke key ${k.id}@$host: номера гостя нет, пропуск")
                }
                // добавленные номера: refresh
                for (nid in keepSet - oldSet) if (nid in deviceIds) HostService.getInstance()?.sendSocketRevoke(nid, genDid, false)
                // снятые номера: ротация ключа объекта
                for (nid in oldSet - keepSet) Vault.rotateObjectKey(nid)
                Prefs.setOwnerGuestLabel(host, k.id, label)
                Prefs.setKeyWelcome(host, k.id, editWelcome.value.trim())
                withContext(Dispatchers.Main) { saveGuestLabel(label, ids, k, editAccess, editingKey) }
            }.onFailure { withContext(Dispatchers.Main) { showGuestsSaveFailed() } }
            }
        }
}
