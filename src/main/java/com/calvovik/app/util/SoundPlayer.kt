/*
 * Plays a short sound for a named event at the app volume from Prefs. It uses the user's chosen
 * URI when that loads, and a bundled raw resource otherwise. Each play creates its own
 * MediaPlayer, which releases itself when playback completes.
 */
package com.calvovik.app.util

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import com.calvovik.app.R
import com.calvovik.app.store.Prefs

/** Звуки событий: свой файл пользователя или встроенный, с общей громкостью приложения. */
object SoundPlayer {
    /**
     * 0 marks an event with no bundled sound, and playEvent then plays nothing.
     */
    private fun rawFor(event: String): Int = when (event) {
        "success" -> R.raw.success
        "error" -> R.raw.error
        "message" -> R.raw.message
        "confirm" -> R.raw.confirm
        "geo" -> R.raw.geo_countdown
        "incall" -> R.raw.incall
        "biometric" -> R.raw.biometric
        "tap" -> R.raw.chpok
        "widget_fire" -> R.raw.widget_fire
        else -> 0
    }

    // Ошибки воспроизведения глотаются: звук никогда не мешает действию.
    fun playEvent(ctx: Context?, event: String) {
        // The application context keeps the player from holding the caller's context.
        val c = ctx?.applicationContext ?: return
        try {
            if (Prefs.isEventSoundMuted(event)) return
            // A custom URI that throws or gives null falls back to the bundled sound.
            val custom = Prefs.getEventSoundUri(event)?.let { runCatching { MediaPlayer.create(c, Uri.parse(it)) }.getOrNull() }
            val mp = custom ?: rawFor(event).takeIf { it != 0 }?.let { MediaPlayer.create(c, it) } ?: return
            val vol = Prefs.getAppVolume()
            mp.setVolume(vol, vol)
            mp.setOnCompletionListener { it.release() }
            mp.start()
        } catch (_: Throwable) {}
    }
}
