package com.calvovik.app.host

import android.app.Service
import android.content.Intent
import android.os.IBinder
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Фоновая служба хоста. */
class HostService : Service() {

    companion object {
        @get:JvmName("instance") @Volatile var instance: HostService? = null
        fun getInstance(): HostService? = instance
    }

    override fun onCreate() { super.onCreate(); instance = this }

    override fun onDestroy() { if (instance === this) instance = null; super.onDestroy() }

    override fun onBind(intent: Intent?): IBinder? = null

    /** Строка в host.log; ошибки записи глотаются. */
    fun log(line: String) {
        runCatching { File(filesDir, "host.log").appendText("${SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())} $line\n") }
    }
}
