/*
 * Holds one trigger's outcome: matched count, configured total, required threshold.
 */
package com.calvovik.app.host

data class WifiMatchResult(
    val triggered: Boolean,
    val matchCount: Int,
    val totalCount: Int,
    val threshold: Int,
)
