/*
 * Click handler that puts its key into the shared editing state, replacing any key already held
 * there.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState
import com.calvovik.app.data.HostKeyInfo

internal class EditKeyAction(
    private val key: HostKeyInfo,
    private val editingKey: MutableState<HostKeyInfo?>,
) : () -> Unit {
    override fun invoke() {
        editingKey.value = key
    }
}
