package com.calvovik.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import com.calvovik.app.store.AppCode

internal class EnableBio(
    private val columnScope: ColumnScope,
    private val bioOn: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The switch only turns on if enabling biometrics succeeds; failures are ignored.
        runCatching {
            AppCode.enableBio()
            bioOn.value = true
        }
    }
}
