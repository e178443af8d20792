/*
 * Rebuilds the bundle for key id kid through Vault and silently discards any failure.
 */
package com.calvovik.app.ui

import com.calvovik.app.data.HostKeyInfo
import com.calvovik.app.store.Vault

/** Пересобрать bundle ключа; ошибки глушим. */
private suspend fun rebuildKeyBundleQuietly(kid: Int, key: HostKeyInfo) {
    runCatching {
        // Only host is read from key; the id comes from kid.
        Vault.rebuildBundleForKey(kid, key.host)
    }
}
