/*
 * Immutable text-and-level pair with an expiresAtMs timestamp.
 */
package com.calvovik.app.data

data class InlineStatus(
    val text: String,
    val level: String,
    val expiresAtMs: Long
)
