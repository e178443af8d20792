/*
 * Callback that records crash-report consent as granted and hides the prompt.
 */
package com.calvovik.app

import androidx.compose.runtime.MutableState

import com.calvovik.app.store.Prefs

internal class AcceptCrashConsent(
    private val showCrashConsent: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke(): Unit = run {
        Prefs.crashConsent = true
        // Marks the question as asked, separately from the answer itself.
        Prefs.crashConsentAsked = true
        showCrashConsent.value = false
    }
}
