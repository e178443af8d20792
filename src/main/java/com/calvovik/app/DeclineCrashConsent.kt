/*
 * Callback that records crash-report consent as refused and hides the prompt.
 */
package com.calvovik.app

import androidx.compose.runtime.MutableState

import com.calvovik.app.store.Prefs

internal class DeclineCrashConsent(
    private val showCrashConsent: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke(): Unit = run {
        Prefs.crashConsent = false
        // Records that the question was answered, apart from the refusal itself.
        Prefs.crashConsentAsked = true
        showCrashConsent.value = false
    }
}
