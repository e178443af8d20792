/*
 * Composes the action slot: a help button that sets showHelp to true, and a flag button whose
 * dropdown lists languages. langMenu is shared state: the flag click opens the menu and dismissing
 * it closes it.
 */
package com.calvovik.app

import android.app.Activity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * Действия верхней панели: кнопка помощи (скрыта внутри экрана помощи) и выбор языка.
 * Это RowScope-слот actions у TopAppBar.
 */
@Composable
internal fun RowScope.TopBarActions(
    showHelp: MutableState<Boolean>,
    langMenu: MutableState<Boolean>,
    currentFlag: Int,
    activity: Activity,
) {
    // While help is showing, the button is not composed at all.
    if (!showHelp.value) IconButton({ showHelp.value = true }) {
        Icon(Icons.Outlined.Info, contentDescription = null)
    }
    // The Box keeps the dropdown anchored at the flag button.
    Box(Modifier, Alignment.TopStart) {
        IconButton({ langMenu.value = true }) {
            flagIcon(currentFlag)
        }
        DropdownMenu(langMenu.value, { langMenu.value = false }) {
            // Each languageList entry gets its text, click handler and icon from helpers given
            // that entry.
            for (l in languageList) DropdownMenuItem(
                languageItemText(l),
                languageItemClick(l, activity, langMenu),
                leadingIcon = { languageItemIcon(l) }
            )
        }
    }
}
