/*
 * Callback that selects the given object type by writing it into the shared objType state.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

internal class SelectObjTypeAction(
    private val type: String,
    private val objType: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        objType.value = type
    }
}
