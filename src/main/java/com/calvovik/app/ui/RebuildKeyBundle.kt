package com.calvovik.app.ui

import com.calvovik.app.data.HostKeyInfo
import com.calvovik.app.store.Vault

// Rebuilds the bundle of the given key; failures are ignored.
private suspend fun rebuildKeyBundle(kid: Int, key: HostKeyInfo) {
    // Only the key's host is passed on; kid selects the key.
    runCatching { Vault.rebuildBundleForKey(kid, key.host) }
}
