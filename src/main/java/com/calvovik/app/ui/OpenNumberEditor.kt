/*
 * Callback that writes this number's id into the shared nullable state recording which number is
 * being edited.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState
import com.calvovik.app.data.HostNumberInfo

class OpenNumberEditor(private val number: HostNumberInfo, private val editNumberId: MutableState<Int?>) : () -> Unit {
    override fun invoke() { editNumberId.value = number.id }
}
