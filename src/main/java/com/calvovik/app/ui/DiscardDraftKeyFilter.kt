package com.calvovik.app.ui

import com.calvovik.app.data.HostKeyInfo

/** Находит черновик (pending) ключа с данным id. */
private class DiscardDraftKeyFilter(private val kid: Int) : (HostKeyInfo) -> Boolean {
    /**
     * A non-pending key with the same id does not match.
     */
    override fun invoke(it: HostKeyInfo): Boolean = it.id == kid && it.pending
}
