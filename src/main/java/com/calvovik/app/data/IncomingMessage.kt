/*
 * Immutable message record whose receivedAt defaults to the construction time in milliseconds.
 */
package com.calvovik.app.data

data class IncomingMessage(
    val text: String,
    val fromHostLabel: String? = null,
    val receivedAt: Long = System.currentTimeMillis(),
    val localKeyId: Int = 0,
    val cipherHash: String = ""
)
