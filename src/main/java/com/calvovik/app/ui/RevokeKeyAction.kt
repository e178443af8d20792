package com.calvovik.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.calvovik.app.R
import com.calvovik.app.data.AppState
import com.calvovik.app.data.HostKeyInfo
import com.calvovik.app.host.HostService
import com.calvovik.app.net.Api
import com.calvovik.app.store.Prefs
import com.calvovik.app.store.Vault
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Отзыв ключа: BLE- и socket-revoke гостя и всех получателей ключа,
// затем запрос хосту, чистка Prefs и ротация ключей объектов.
// Сеть и BLE — в IO, баннеры — в Main.
internal fun revokeKeyAction(
    scope: CoroutineScope,
    k: HostKeyInfo,
    confirmDeleteKey: MutableState<HostKeyInfo?>,
    snack: (String) -> Unit,
    ctx: Context,
): () -> Unit = {
    val kid = k.id
    val kHost = k.host
    confirmDeleteKey.value = null
    // Сразу убираем ключ из списка.
    AppState.hostKeys.removeAll { it.id == kid && it.host == kHost }
    // Pending проверяем до удаления: такой ключ до хоста не дошёл.
    val wasPending = Prefs.pendingHostKeys.any { it.localId == kid }
    if (wasPending) Prefs.removePendingHostKey(kid)
    // Снимок необходимого ДО чистки Prefs
    val objIds = k.numberIds.toList()
    val guestDid = Prefs.peekBleGuestDid(kHost, kid)
    // BLE-объекты, расшаренные этому ключу.
    val sharedBleIds = AppState.bleObjects
        .filter { Prefs.isBleSharedToKey(kHost, kid, it.id) }
        .map { it.id }
    // Потомки ключа (перепередачи по parentKeyId), не более 20 проходов.
    val keysOfHost = AppState.hostKeys.filter { it.host == kHost }
    val allDescendants = mutableListOf<HostKeyInfo>()
    var parents = setOf(kid)
    repeat(20) {
        // Skipping ids already collected keeps a parentKeyId cycle from being walked again; each
        // pass moves one level down, so the depth is capped at 20.
        val batch = keysOfHost.filter { it.parentKeyId in parents && allDescendants.none { x -> x.id == it.id } }
        // This return only ends the current pass: later passes see the same empty batch, so the
        // loop finishes without further changes.
        if (batch.isEmpty()) return@repeat
        allDescendants.addAll(batch)
        parents = batch.map { it.id }.toSet()
    }
    // Снимок потомков: id, номера и BLE-did гостя.
    val revokeDescendants = allDescendants.map { Triple(it.id, it.numberIds.toList(), Prefs.peekBleGuestDid(kHost, it.id)) }
    scope.launch(Dispatchers.IO) {
        val err: Throwable? = try {
            // Socket revoke is sent only to numbers of type "device".
            val objSet = AppState.hostNumbers.filter { it.type == "device" }.map { it.id }.toSet()
            // BLE-отзыв гостя и потомков на расшаренных объектах.
            if (guestDid != 0) {
                for (bleId in sharedBleIds) {
                    HostService.getInstance()?.sendBleRevoke(bleId, guestDid, true, kHost)
                }
            }
            for (desc in revokeDescendants) {
                // A did of 0 means the guest number is unknown, so there is nothing to revoke.
                if (desc.third == 0) continue
                for (bleId in sharedBleIds) {
                    HostService.getInstance()?.sendBleRevoke(bleId, desc.third, true, kHost)
                }
            }
            // Socket-отзыв на объектах-устройствах; без did гостя отзывать нечего.
            if (guestDid == 0) {
                HostService.getInstance()?.log("socket revoke key ${kid}@${kHost}: номера гостя нет, пропуск")
            } else objIds.filter { it in objSet }.forEach { oid ->
                HostService.getInstance()?.sendSocketRevoke(oid, guestDid, true)
            }
            for (desc in revokeDescendants) {
                if (desc.third == 0) continue
                desc.second.filter { it in objSet }.forEach { oid ->
                    HostService.getInstance()?.sendSocketRevoke(oid, desc.third, true)
                }
                HostService.getInstance()?.log("socket revoke: и переданный ключ ${desc.first}")
            }
            // Запрос хосту только для не-pending ключей.
            if (!wasPending) {
                val creds = Prefs.credsFor(kHost)
                val res = if (creds != null) Api.keyRevoke(creds.first, creds.second, kid, kHost)
                    else JSONObject().put("error", "no_account")
                val err = res.optString("error")
                HostService.getInstance()?.log("key_revoke host=$kHost id=$kid err='${err.ifBlank { "—" }}' objects=$objIds")
                // "not_found" means the host no longer knows the key, so it counts as revoked and
                // local cleanup still runs.
                if (err.isNotBlank() && err != "not_found") {
                    // Хост отказал: баннер и пересинхронизация.
                    withContext(Dispatchers.Main) { snack(ctx.getString(R.string.key_revoke_refused, kHost, err)) }
                    HostService.getInstance()?.syncHostData()
                    // This return skips the Prefs cleanup and key rotation, so the local secrets
                    // stay until the sync restores the key or a later revoke succeeds.
                    return@launch
                }
            }
            // Чистка Prefs — безусловная; ротация ключей объектов — только для не-pending.
            val keyPlain = Prefs.getKeyPlain(kHost, kid)
            Prefs.removeKeyPlain(kHost, kid)
            Prefs.removeOwnerGuestLabel(kHost, kid)
            if (keyPlain != null) Prefs.removeOwnKey(keyPlain)
            if (!wasPending) objIds.forEach { Vault.rotateObjectKey(it) }
            // Null marks success; the catch turns any Throwable into the error to report.
            null
        } catch (e: Throwable) { e }
        if (err != null) {
            // Ошибка: класс и сообщение в лог и в баннер, затем пересинхронизация.
            val cls = err.javaClass.simpleName
            val msg = err.message
            HostService.getInstance()?.log("key_revoke host=$kHost id=$kid упал: $cls ${msg ?: ""}")
            withContext(Dispatchers.Main) {
                // Falls back to the class name when the message is null or blank.
                snack(ctx.getString(R.string.key_revoke_error, kHost, msg?.takeIf { it.isNotBlank() } ?: cls))
                HostService.getInstance()?.syncHostData()
            }
        }
    }
}
