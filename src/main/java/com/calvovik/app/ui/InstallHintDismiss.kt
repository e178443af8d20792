/*
 * Hides the install hint by setting its open flag to false.
 */
package com.calvovik.app.ui

internal class InstallHintDismiss(private val installHintOpen: androidx.compose.runtime.MutableState<Boolean>): () -> Unit {
    override fun invoke() { installHintOpen.value = false }
}
