/*
 * Checkbox handler that adds n.id to editNums when checked is true and removes it otherwise; using
 * a set means repeated calls change nothing.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState
import com.calvovik.app.data.HostNumberInfo

internal class GuestsScreenNumCheck(
    private val n: HostNumberInfo,
    private val editNums: MutableState<Set<Int>>
) : Function1<Boolean, Unit> {
    override fun invoke(checked: Boolean) { editNums.value = if (checked) editNums.value + n.id else editNums.value - n.id }
}
