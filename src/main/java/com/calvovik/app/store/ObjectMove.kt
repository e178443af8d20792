package com.calvovik.app.store

import com.calvovik.app.data.AppState
import com.calvovik.app.host.HostService
import com.calvovik.app.net.Api
import org.json.JSONObject

// Перенос замка BLE на другой хост: запись поднимается на целевом,
// получает защищённую часть, и только после этого удаляется с исходного.
object ObjectMove {
    enum class Result { OK, NO_ACCOUNT, NETWORK }

    private fun log(s: String) {
        HostService.instance?.log("ble-move $s")
    }

    fun moveBle(localId: Int, to: String): Result {
        val from = Api.hostOfBle(localId)
        // Same host means there is nothing to move, so this reports success without any network
        // call.
        if (from == to) return Result.OK
        // Credentials are needed on both hosts: the source for the delete, the target for the add
        // and the update.
        val fa = Prefs.credsFor(from) ?: return Result.NO_ACCOUNT
        val ta = Prefs.credsFor(to) ?: return Result.NO_ACCOUNT
        val oldSid = Prefs.serverIdOf(localId)
        val ble = AppState.bleObjects.firstOrNull { it.id == localId }
            ?: Prefs.bleObjects.firstOrNull { it.id == localId }
            ?: return Result.NETWORK
        // Сохранённая защищённая часть; если её нет — собирается заново
        // из данных замка.
        val cipher = Prefs.getObjectCipher(localId)
            ?: Vault.buildDataCipher(
                localId,
                mapOf(
                    "label" to ble.label,
                    "ble_secret" to Crypto.base64UrlEncode(ble.ownerSecret),
                    "ble_did" to ble.ownerDeviceId,
                ),
            )
        val newSid = try {
            Api.numberAdd(
                ta.first, ta.second, "", "", "ble",
                host = to,
            ).optInt("id", 0)
        } catch (e: Exception) {
            log("add на $to: ${e.javaClass.simpleName}")
            0
        }
        // A missing or zero id counts as failure, and no record has been created that would need
        // removing.
        if (newSid <= 0) return Result.NETWORK
        // Запись поднята — сажаем на неё защищённую часть; при неудаче
        // новую запись сносим.
        val pushed = runCatching {
            Api.numberUpdate(
                ta.first, ta.second, newSid,
                JSONObject().put("data_cipher", cipher),
                to,
            )
        }.getOrNull()
        // A non-blank error is treated like an exception, so the target never keeps a record
        // without its protected part.
        if (pushed == null || pushed.optString("error").isNotBlank()) {
            log("запись на $to не легла: ${pushed?.optString("error")}")
            runCatching { Api.numberDelete(ta.first, ta.second, newSid, to) }
            return Result.NETWORK
        }
        // Источник сносим только после успешной записи на приёмнике.
        val delOld = runCatching { Api.numberDelete(fa.first, fa.second, oldSid, from) }.getOrNull()
        // "not_found" means the source record is already gone, so the move still goes ahead.
        if (delOld == null || (delOld.optString("error").isNotBlank() && delOld.optString("error") != "not_found")) {
            log("со старого $from не убрался: ${delOld?.optString("error")}")
            // Откат: новую запись сносим, чтобы не осталось двух копий.
            runCatching { Api.numberDelete(ta.first, ta.second, newSid, to) }
            return Result.NETWORK
        }
        // The local binding changes only after both hosts succeed, so a failed move leaves the
        // lock bound to its old record.
        Prefs.rebindObject(localId, to, newSid)
        log("замок $localId: $from#$oldSid → $to#$newSid")
        // Ключи на старом хосте, которым был отдан этот замок: снимаем его
        // с них и пересобираем их пакеты.
        AppState.hostKeys
            .filter { it.host == from && Prefs.isBleSharedToKey(it.host, it.id, localId) }
            .forEach { hk ->
                Prefs.setBleSharedToKey(hk.host, hk.id, localId, false)
                // A failed rebuild for one key is ignored and does not stop the other keys or
                // change the result.
                runCatching { Vault.rebuildBundleForKey(hk.id, hk.host) }
            }
        HostService.instance?.syncHostData()
        return Result.OK
    }
}
