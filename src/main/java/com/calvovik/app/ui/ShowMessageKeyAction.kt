/*
 * Invoking it sets the given key as the current value of the message-key state.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

import com.calvovik.app.data.HostKeyInfo

internal class ShowMessageKeyAction(
    private val k: HostKeyInfo,
    private val messageKey: MutableState<HostKeyInfo?>,
) : () -> Unit {
    override fun invoke() { messageKey.value = k }
}
