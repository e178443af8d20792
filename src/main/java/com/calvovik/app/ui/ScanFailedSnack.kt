package com.calvovik.app.ui

/** Failure callback for the scanner: shows [scanFailed]. */
private class ScanFailedSnack(
    private val snack: (String) -> Unit,
    private val scanFailed: String,
) : (String) -> Unit {
    /**
     * The scanner's own error text is ignored. The fixed scanFailed message is always shown.
     */
    override fun invoke(it: String) =
        snack(scanFailed)
}
