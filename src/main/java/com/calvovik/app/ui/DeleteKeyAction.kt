/*
 * Holds a host key and, when invoked, marks it as the one awaiting delete confirmation.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

import com.calvovik.app.data.HostKeyInfo

internal class DeleteKeyAction(
    private val key: HostKeyInfo,
    private val confirmDeleteKey: MutableState<HostKeyInfo?>,
) : () -> Unit {
    override fun invoke() { confirmDeleteKey.value = key }
}
