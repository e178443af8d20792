package com.calvovik.app.ui.components

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.calvovik.app.R
import com.calvovik.app.data.Action
import com.calvovik.app.data.AppState
import com.calvovik.app.data.Journal

// Fires the card's action now: the press goes into the journal and sentMsg shows as the card's
// status; onCall runs off the main thread and returns an error text, blank when the action went out.
// In corridor mode the press may only open, never toggle closed.
internal fun fireCallNow(action: Action, sentMsg: String, ctx: Context, corridorMode: Boolean, onCall: () -> String) {
    if (corridorMode) AppState.markOpenOnly(action.key)
    Journal.log(ctx.getString(R.string.journal_who_me), action.originalLabel, action.key)
    AppState.setInlineStatus(action.key, sentMsg, "info")
    Thread {
        val err = try { onCall() } catch (e: Exception) { ctx.getString(R.string.action_error_with, e.message ?: e.javaClass.simpleName) }
        if (err.isBlank()) return@Thread
        Journal.setResult(action.key, err, "danger")
        Handler(Looper.getMainLooper()).post { AppState.setInlineStatus(action.key, err, "danger") }
    }.start()
}
