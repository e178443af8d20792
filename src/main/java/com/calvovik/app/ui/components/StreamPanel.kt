/*
 * Shows the camera stream below a 10dp gap by filling the configured URL template, building auth
 * headers from the snapshot config, and passing both to StreamView with a StreamErrorLogger.
 * streamTick drives refresh: each change recomputes the timestamp and yields a new view key, and
 * the key for the prior tick is passed alongside it.
 */
package com.calvovik.app.ui.components

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calvovik.app.data.Action
import com.calvovik.app.data.ActionSource
import com.calvovik.app.store.GuestSign
import com.calvovik.app.store.Prefs

// Embedded camera stream. `{ts}`/`{token}`/`{key_id}` in the configured URL are templated;
// the token is the (truncated) key hash of the guest key matching this guest action.
@Composable
internal fun AnimatedVisibilityScope.StreamPanel(snapCfg: Prefs.SnapshotConfig?, action: Action, streamTick: MutableState<Int>, ctx: Context) {
    Column {
        Spacer(Modifier.height(10.dp))
        // With no snapshot config the URL is empty, but StreamView is still called.
        val url = snapCfg?.url ?: ""
        // Timestamp refreshed whenever the stream tick changes.
        val ts = remember(streamTick.value) { (System.currentTimeMillis() / 1000).toString() }
        var token = ""
        // The token stays empty unless this is a guest action whose localId matches a stored guest
        // key; then it is the first 32 characters of that key's hash.
        if (action.source == ActionSource.GUEST) {
            val localId = action.guestLocalId
            if (localId != null) {
                val guestKey = Prefs.guestKeys.firstOrNull { it.localId == localId }
                val hash = guestKey?.key?.let { GuestSign.keyHash(it).take(32) }
                if (hash != null) {
                    token = hash
                }
            }
        }
        // Actions without a guestLocalId fill {key_id} with 0.
        val keyId = (action.guestLocalId ?: 0).toString()
        val streamUrl = url.replace("{ts}", ts).replace("{token}", token).replace("{key_id}", keyId)
        // For example, URL u at tick 3 gives current key "u:3" and previous key "u:2"; at tick 0
        // there is no previous key.
        val currentKey = "$streamUrl:${streamTick.value}"
        val previousKey = if (streamTick.value > 0) "$streamUrl:${streamTick.value - 1}" else null
        // The headers are rebuilt only when the auth type, value or header name changes, not on
        // every tick.
        val authHeaders = remember(snapCfg?.authType, snapCfg?.authValue, snapCfg?.authHeader) {
            if (snapCfg == null) emptyMap()
            else buildStreamAuthHeaders(snapCfg.authType, snapCfg.authValue, snapCfg.authHeader)
        }
        StreamView(streamUrl, currentKey, previousKey, authHeaders, StreamErrorLogger(ctx))
    }
}
