/*
 * Renders the body of the guest WiFi card by delegating to WifiInlineEditor. It hands the editor a
 * save callback that routes each edit through saveGuestTemplate with this card's template,
 * identifiers and refresh state.
 */
package com.calvovik.app.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calvovik.app.store.Prefs

/** محتوى بطاقة WiFi لضيف. */
internal class GuestWifiRuleContent(
    private val context: Context,
    private val template: Prefs.GuestTemplate,
    private val simpleLook: Boolean,
    private val isIncoming: Boolean,
    private val keyId: Int,
    private val snack: (String) -> Unit,
    private val bleId: Int?,
    private val keyHost: String,
    private val numId: Int,
    private val refresh: MutableState<Int>
) {
    @Composable
    fun invoke(scope: ColumnScope) {
        // The boolean argument is true only when keyId is non-zero, the guest is not incoming and
        // wifiLevel is "force". For example, keyId 5, outgoing and "force" give true, while keyId
        // 0 gives false. The block comes from the editor and is applied to the template captured
        // at construction.
        WifiInlineEditor(
            context, template, simpleLook, isIncoming,
            keyId != 0 && !isIncoming && template.wifiLevel == "force",
            { block ->
                saveGuestTemplate(template, bleId, keyId, isIncoming, keyHost, numId, refresh, block)
            },
            snack
        )
    }
}
