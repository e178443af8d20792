/*
 * Predicate that matches a host key only when both its id and host agree.
 */
package com.calvovik.app.ui

import com.calvovik.app.data.HostKeyInfo

private class HostKeyMatch(private val kid: Int, private val kHost: String) : (HostKeyInfo) -> Boolean {
    override fun invoke(k: HostKeyInfo) = k.id == kid && k.host == kHost
}
