package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

class ChooseKnownServer(
    private val host: String,
    private val knownServers: MutableState<List<String>>,
    private val showRestartDialog: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Hands host, the server list and the restart flag to choose.
     */
    override fun invoke() {
        choose(knownServers, showRestartDialog, host)
    }
}
