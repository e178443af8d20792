package com.calvovik.app.ui

import androidx.compose.runtime.MutableState

class ChooseAddedServer(
    private val host: String,
    private val knownServers: MutableState<List<String>>,
    private val showRestartDialog: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Same delegation as ChooseKnownServer: host plus shared state go to choose.
     */
    override fun invoke() {
        choose(knownServers, showRestartDialog, host)
    }
}
