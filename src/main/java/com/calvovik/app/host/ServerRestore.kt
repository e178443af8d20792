package com.calvovik.app.host

import android.os.Handler
import android.os.Looper
import com.calvovik.app.data.AppState
import com.calvovik.app.net.Api
import com.calvovik.app.store.Crypto
import com.calvovik.app.store.Prefs
import com.calvovik.app.store.Vault
import org.json.JSONObject

/**
 * Restores a host's objects and key configs on the server. Every non-device
 * number is created again under a new local id, key configs are re-created
 * against the new ids, and pending host keys are remapped. If an exception
 * occurs, retired aliases are brought back and keys parked under the
 * temporary identity are moved back to the host.
 */
object ServerRestore {
    /**
     * Read and written from different threads.
     */
    @Volatile
    var isRunning = false
        private set

    data class Result(
        val objects: Int = 0,
        val keys: Int = 0,
        val devices: List<String> = emptyList(),
        val keysNeedLink: List<String> = emptyList(),
        val failed: Boolean = false,
    )

    // Transaction state, shared with the failure/rollback path.
    private var tmpHost: String? = null
    private var keysAside: MutableList<Int> = mutableListOf()
    private var movedIds: MutableMap<Int, Int> = mutableMapOf()

    fun run(svc: HostService, host: String): Result {
        synchronized(this) {
            if (isRunning) return Result(failed = true)
            isRunning = true
        }
        try {
            var owner = Prefs.credsFor(host) ?: return Result(failed = true)

            val probe = runCatching { Api.hostSync(owner.first, owner.second, host = host) }.getOrNull()
                ?: return Result(failed = true)
            // An auth error re-registers the host with force and replaces the owner credentials
            // before anything is moved.
            if (probe.optString("error") == "auth") {
                val reg = runCatching {
                    Api.registerHost("android-host", host, force = true)
                }.getOrNull()
                val did = reg?.optString("device_id") ?: ""
                val sec = reg?.optString("device_secret") ?: ""
                // Aborts before any alias is retired or key parked.
                if (did.isBlank() || sec.isBlank()) return Result(failed = true)
                Prefs.saveOwnerAccount(host, did, sec)
                Prefs.clearPressPins(host)
                owner = did to sec
            }

            val oldObjects = AppState.hostNumbers.filter { it.host == host }
            val oldKeys = AppState.hostKeys.filter { it.host == host && !it.pending }

            // Park every key under a temporary identity so the keys can be
            // re-adopted one at a time; rollback moves the rest back.
            val oldToLocal = HashMap<Int, Int>() // old local id → new local id
            val devices = mutableListOf<String>()
            val keysNeedLink = mutableListOf<String>()
            Prefs.retireAliasesOf(host)
            val tempHost = host + "#restore"
            for (k in oldKeys) Prefs.rekeyHostKey(k.id, k.id, tempHost, host)
            tmpHost = tempHost
            keysAside = oldKeys.map { it.id }.toMutableList()
            // movedIds is the same map object as oldToLocal, so ids added in the object loop are
            // visible to the rollback path.
            movedIds = oldToLocal

            // 1) Objects: create a fresh local per non-device number, rekey
            //    the object and write its config under the new local's
            //    data_cipher. Device numbers are only reported.
            var objOk = 0
            for (n in oldObjects) {
                if (n.type == "device") {
                    devices.add(n.label)
                    continue
                }
                val c = runCatching {
                    Api.numberAdd(
                        owner.first, owner.second, n.phone, n.label, n.type,
                        n.webhookUrl, n.webhookSecret, n.webhookMode,
                        host = host)
                }.getOrNull() ?: JSONObject()
                val nid = c.optInt("id", 0)
                if (nid == 0) continue
                val newLocal = Prefs.localIdFor(host, nid)
                Prefs.rekeyObject(n.id, newLocal)
                oldToLocal[n.id] = newLocal
                objOk++
                val cipher = Vault.buildDataCipher(newLocal, mapOf(
                    "phone" to n.phone, "label" to n.label, "webhook_url" to n.webhookUrl,
                    "webhook_secret" to n.webhookSecret))
                // A failed config write is ignored and the object still counts as restored.
                runCatching {
                    Api.numberUpdate(owner.first, owner.second, nid,
                        JSONObject().put("data_cipher", cipher), host)
                }
            }
            // Throws only when every non-device number failed; partial success still commits.
            if (objOk == 0 && oldObjects.any { it.type != "device" })
                throw IllegalStateException("no object restored")

            // Numbers of this host with their new ids; those that were not
            // re-adopted are dropped. Applied on the main thread at commit.
            val mapped = AppState.hostNumbers.map { n ->
                if (n.host == host && oldToLocal.containsKey(n.id))
                    n.copy(id = oldToLocal[n.id]!!) else n
            }
            // Keeps every other host's numbers and, for this host, only entries whose id is one of
            // the new locals.
            val movedNumbers = mapped.filter { !(it.host == host && !oldToLocal.containsValue(it.id)) }

            // 2) Key configs: re-create each one against the new ids. Keys
            //    without plaintext or guest key, or belonging to an org, are
            //    reported for re-linking.
            var keysOk = 0
            for (k in oldKeys) {
                // Plaintext and guest key are read from the temporary identity because the key is
                // parked there.
                val plain = Prefs.getKeyPlain(tempHost, k.id)
                val guestKey = Prefs.getKeyGuestKey(tempHost, k.id)
                if (plain.isNullOrBlank() || guestKey == null || k.orgId != null) {
                    keysNeedLink.add(k.label); continue
                }
                // Old ids that were not re-adopted are dropped, so the key may cover fewer
                // numbers.
                val newIds = k.numberIds.mapNotNull { oldToLocal[it] }
                val cipher = Vault.rebuildBundle(guestKey, newIds,
                    Prefs.getKeyWelcome(tempHost, k.id), k.id, tempHost)
                // Access entries are dropped the same way.
                val remap = k.access.mapNotNull { (o, role) -> oldToLocal[o]?.let { it to role } }.toMap()
                val kc = runCatching {
                    Api.keyCreate(
                        owner.first, owner.second, k.label, newIds, k.forceWhenBusy,
                        cipher, plain, k.nativeOnly,
                        delegateDepth = k.delegateDepth, access = remap,
                        host = host)
                }.getOrNull() ?: JSONObject()
                val newKeyId = kc.optInt("id", 0)
                if (newKeyId == 0) { keysNeedLink.add(k.label); continue }
                Prefs.rekeyHostKey(k.id, newKeyId, host, tempHost)
                // A key moved back is removed here so the rollback will not park-swap it again.
                // Keys that end in keysNeedLink stay under the temporary identity.
                keysAside.remove(k.id)
                if (k.mode != "auto")
                    runCatching { Api.keySetMode(owner.first, owner.second, newKeyId, k.mode, host) }
                keysOk++
            }

            // 3) Pending host keys: remap their number ids to the new locals
            //    and rebuild the bundle when the guest key can be decoded.
            for (pk in Prefs.pendingHostKeys) {
                if (pk.host != host) continue
                val newIds = pk.numberIds.mapNotNull { oldToLocal[it] }
                if (newIds != pk.numberIds) {
                    // If the guest key cannot be decoded, the ids change but the old bundle is
                    // kept.
                    val guest = runCatching { Crypto.base64UrlDecode(pk.kGuestB64) }.getOrNull()
                    val bundle = if (guest != null)
                        Vault.rebuildBundle(guest, newIds, "", pk.localId)
                    else pk.bundleCipher
                    Prefs.updatePendingHostKey(pk.copy(numberIds = newIds, bundleCipher = bundle))
                    Prefs.clearRetryBackoff("hkey", pk.localId)
                }
            }
            // 4) Commit: drop the retired aliases and publish the remapped
            //    numbers.
            Prefs.dropRetiredAliases()
            // Runs later on the main thread, so AppState still holds the old numbers when run
            // returns and when syncHostData starts.
            Handler(Looper.getMainLooper()).post {
                AppState.hostNumbers.clear()
                AppState.hostNumbers.addAll(movedNumbers)
                Prefs.saveHostNumbers(movedNumbers)
                AppState.actionOrderVersion.value++
            }
            svc.syncHostData()
            return Result(objOk, keysOk, devices, keysNeedLink)
        } catch (e: Exception) {
            // Rollback errors are swallowed, and the result is still failed.
            runCatching {
                Prefs.unretireAliasesOf(host, movedIds.keys)
                tmpHost?.let { tempHost ->
                    for (lid in keysAside) Prefs.rekeyHostKey(lid, lid, host, tempHost)
                }
            }
            return Result(failed = true)
        } finally {
            // Resets the shared state on every exit, including early returns.
            isRunning = false
            tmpHost = null
            keysAside = mutableListOf()
            movedIds = mutableMapOf()
        }
    }
}
