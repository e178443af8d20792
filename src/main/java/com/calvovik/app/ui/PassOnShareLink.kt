/*
 * Passes its fixed link to the supplied share callback when invoked.
 */
package com.calvovik.app.ui

internal class PassOnShareLink(
    private val onShare: (String) -> Unit,
    private val link: String,
) : () -> Unit {
    override fun invoke() {
        onShare(link)
    }
}
