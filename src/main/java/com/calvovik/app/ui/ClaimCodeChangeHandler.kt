/*
 * Normalizes each claim code edit to upper case, removes line breaks and outer whitespace, and
 * clears any shown claim error.
 */
package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

import java.util.Locale

internal class ClaimCodeChangeHandler(
    private val claimCode: MutableState<String>,
    private val claimError: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(it: String) {
        // Locale.ROOT keeps the case mapping the same whatever the device language.
        val s = it.uppercase(Locale.ROOT)
        claimCode.value = s.replace("\n", "").replace("\r", "").trim()
        claimError.value = null
    }
}
