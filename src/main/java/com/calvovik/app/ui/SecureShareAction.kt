/*
 * Invoking it stores the key URL in the shared secure-share state.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

internal class SecureShareAction(
    private val keyUrl: String,
    private val secureShare: MutableState<String>,
) : () -> Unit {
    override fun invoke() { secureShare.value = keyUrl }
}
