package com.calvovik.app.util

/** Адреса для журналов: без логина/пароля и без строки запроса, где бывают токены. */
object LogSafe {
    // "rtsp://user:pw@cam.local:554/live?token=x" gives "rtsp://***@cam.local:554/live?…".
    fun url(u: String?): String {
        if (u.isNullOrBlank()) return ""
        val noCreds = u.replace(Regex("^([a-zA-Z][a-zA-Z0-9+.-]*://)[^/@?#]*@"), "$1***@")
        val q = noCreds.indexOfAny(charArrayOf('?', '#'))
        return if (q >= 0) noCreds.substring(0, q) + "?…" else noCreds
    }
}
