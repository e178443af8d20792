/*
 * Plays the "success" and "error" sound events through SoundPlayer for BLE results.
 */
package com.calvovik.app.ble

import android.content.Context
import com.calvovik.app.util.SoundPlayer

object BleSound {
    fun playSuccess(ctx: Context) = SoundPlayer.playEvent(ctx, "success")
    fun playError(ctx: Context) = SoundPlayer.playEvent(ctx, "error")
}
