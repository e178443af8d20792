package com.calvovik.app.ble

import android.content.Context
import com.calvovik.app.R

/** Texts for the lock's reply codes and for the object's position. */
object BleTexts {
    // Reply codes: the one byte a lock answers a command with.
    const val ST_OK = 0x00
    const val ST_OPENED = 0x01
    const val ST_CLOSED = 0x02
    const val ST_OPENING = 0x03
    const val ST_CLOSING = 0x04
    const val ST_BAD_REQUEST = 0x10
    const val ST_BAD_SIGNATURE = 0x11
    const val ST_REQUEST_EXPIRED = 0x12
    const val ST_KEY_EXPIRED = 0x13
    const val ST_INTERNAL_ERROR = 0x1F

    val OPENED = R.string.ble_st_opened
    val CLOSED = R.string.ble_st_closed
    val OPENING = R.string.ble_st_opening
    val CLOSING = R.string.ble_st_closing
    val NOT_OPENED = R.string.ble_st_not_opened
    val NOT_CLOSED = R.string.ble_st_not_closed

    /** (text, level) for a reply code; null for ST_OK and codes the app does not know. */
    fun forCode(ctx: Context, code: Int): Pair<String, String>? = when (code) {
        ST_OPENED -> ctx.getString(OPENED) to "success"
        ST_CLOSED -> ctx.getString(CLOSED) to "success"
        // "info" is the level BleEvents clears when the object moves the other way.
        ST_OPENING -> ctx.getString(OPENING) to "info"
        ST_CLOSING -> ctx.getString(CLOSING) to "info"
        ST_BAD_REQUEST -> ctx.getString(R.string.ble_st_bad_request) to "danger"
        ST_BAD_SIGNATURE -> ctx.getString(R.string.ble_st_bad_signature) to "danger"
        ST_REQUEST_EXPIRED -> ctx.getString(R.string.ble_st_request_expired) to "danger"
        ST_KEY_EXPIRED -> ctx.getString(R.string.ble_st_key_expired) to "danger"
        ST_INTERNAL_ERROR -> ctx.getString(R.string.ble_st_internal_error) to "danger"
        else -> null
    }

    /** The lock started moving and reports the end later in its advertise. */
    fun isMoving(code: Int?): Boolean = code == ST_OPENING || code == ST_CLOSING
}
