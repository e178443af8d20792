package com.calvovik.app.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.calvovik.app.data.Action
import com.calvovik.app.store.Prefs
import com.calvovik.app.util.LogSafe
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Toggles the stream panel. On open, appends a diagnostic trace of the stream URL
// (masked via util.LogSafe) to fcm.log. Wrapped independently so a logging failure
// can never disturb the toggle.
internal class StreamToggle(private val ctx: Context, private val action: Action, private val snapCfg: Prefs.SnapshotConfig?, private val streamOpen: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        streamOpen.value = !streamOpen.value
        // Reads the value just flipped, so only opening logs; closing writes nothing.
        if (streamOpen.value) {
            try {
                // Appends to the existing log; any write error is swallowed so the toggle still
                // holds.
                File(ctx.filesDir, "fcm.log")
                    .appendText("${SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())} streamOpen ${action.key} url='${LogSafe.url(snapCfg?.url)}'\n")
            } catch (_: Throwable) {}
        }
    }
}
