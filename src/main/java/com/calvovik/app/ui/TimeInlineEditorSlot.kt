/*
 * Composable slot that shows a TimeInlineEditor for a template's combineMode and timeEntries. It
 * wires the editor's save to a SaveWithTimeEntries built from the same template and key
 * identifiers.
 */
package com.calvovik.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.calvovik.app.store.Prefs

internal class TimeInlineEditorSlot(
    private val t: Prefs.GuestTemplate,
    private val isIncoming: Boolean,
    private val bleId: Int?,
    private val keyId: Int,
    private val keyHost: String?,
    private val numId: Int,
    private val refresh: MutableState<Int>
) {
    @Composable
    fun invoke(columnScope: ColumnScope) {
        // Locked is true only for an incoming key whose timeLevel is "force". An outgoing key with
        // "force" stays editable.
        TimeInlineEditor(
            t.combineMode,
            t.timeEntries,
            save =
                SaveWithTimeEntries(
                    t = t,
                    bleId = bleId,
                    keyId = keyId,
                    isIncoming = isIncoming,
                    keyHost = keyHost,
                    numId = numId,
                    refresh = refresh
                ),
            locked = isIncoming && t.timeLevel == "force"
        )
    }
}
