/*
 * A call awaiting confirmation, with guest and number labels.
 */
package com.calvovik.app.data

data class PendingConfirm(val callId: String, val guestLabel: String, val numberLabel: String)
