/*
 * Click version of the bio toggle: when on, disables bio and clears bioOn; when off, queues an
 * EnableBio built from group and bioOn in codeThen.
 */
package com.calvovik.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState

import com.calvovik.app.store.AppCode

internal class BioToggleClick(
    private val bioOn: MutableState<Boolean>,
    private val group: ColumnScope,
    private val codeThen: MutableState<(() -> Unit)?>,
) : () -> Unit {
    override fun invoke() {
        if (bioOn.value) {
            AppCode.disableBio(); bioOn.value = false
        } else codeThen.value = EnableBio(group, bioOn)
    }
}
