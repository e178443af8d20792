package com.calvovik.app.ui

import com.calvovik.app.net.Api
import com.calvovik.app.store.Prefs
import org.json.JSONObject

/**
 * Sends the host claim for one owner account, with a fresh fp for its host.
 * A dry claim is sent as is; a real one turns any failure into an
 * {"error": "network"} response.
 */
internal class HostClaimRequest(
    private val dry: Boolean,
    private val did: String,
    private val dsec: String,
    private val accHost: String,
) {
    /**
     * A dry claim is not wrapped, so its exceptions reach the caller; in BackupRunner an
     * IOException there stops the import before any real claim.
     */
    suspend operator fun invoke(): JSONObject =
        if (dry) Api.hostClaim(did, dsec, Prefs.newFpFor(accHost), accHost, true)
        // failures are reported as an error object instead of being thrown
        else runCatching { Api.hostClaim(did, dsec, Prefs.newFpFor(accHost), accHost) }
            .getOrElse { JSONObject().put("error", "network") }
}
