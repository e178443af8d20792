/*
 * Looks up stored device credentials by actionKey and passes them, with the number's host, to
 * onShowDeviceCreds; otherwise it calls onNoDeviceCreds.
 */
package com.calvovik.app.ui

import com.calvovik.app.data.HostNumberInfo
import com.calvovik.app.store.Prefs

internal class DeviceCredsAction(
    private val actionKey: String,
    private val onShowDeviceCreds: (Pair<String, String>, String) -> Unit,
    private val number: HostNumberInfo,
    private val onNoDeviceCreds: () -> Unit,
) : () -> Unit {
    /** Показывает сохранённые данные устройства или сообщает, что их нет. */
    override fun invoke() {
        val creds = Prefs.getDeviceCreds(actionKey)
        // Only null counts as missing; a stored pair is passed on without checking its strings.
        if (creds != null) {
            onShowDeviceCreds(creds, number.host)
        } else {
            onNoDeviceCreds()
        }
    }
}
