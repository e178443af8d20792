/*
 * Builds the items of a navigation bar inside a Compose row, one item per tab index from 0 to 3.
 * Each item counts as selected when the shared tab state equals its index. Its onClick is a
 * SelectTabZero to SelectTabThree instance built from the same userPickedTab and tab states. Tabs
 * 1 and 3 are always present, while tabs 0 and 2 depend on the flags. Every label is held to one
 * line and ellipsized when it is too long.
 */
package com.calvovik.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow

/**
 * Items are emitted in index order as children of the caller's row. A hidden item leaves a gap in
 * the indices, so tab can hold an index that has no item, and then nothing is shown as selected.
 */
@Composable
internal fun RowScope.DialerNavBarContent(
    hasActions: Boolean,
    hasOwnObjects: Boolean,
    canDelegate: Boolean,
    tab: MutableState<Int>,
    userPickedTab: MutableState<Boolean>,
) {
                    // Tab 0 exists only when hasActions is true. For example, with all three flags
                    // false the bar shows only tabs 1 and 3.
                    if (hasActions) {
                            // remember without keys builds the handler once and keeps the state
                            // objects passed on that first composition, so later state objects of
                            // a different identity would not reach it. Because the call sits
                            // inside the if, its remembered value is dropped while the item is
                            // hidden and rebuilt when the item shows again.
                            NavigationBarItem(
                                selected = tab.value == 0,
                                onClick = remember { SelectTabZero(userPickedTab, tab) },
                                icon = { Icon(Icons.Filled.Send, contentDescription = null) },
                                label = {
                                    Text(
                                        stringResource(R.string.nav_activity),
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                },
                            )
                    }
                    // Tab 1 has no condition, so it is the one tab always reachable from the bar.
                    NavigationBarItem(
                        selected = tab.value == 1,
                        onClick = remember { SelectTabOne(userPickedTab, tab) },
                        icon = { Icon(Icons.Filled.Star, contentDescription = null) },
                        label = {
                            Text(
                                stringResource(R.string.nav_main),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        },
                    )
                    // Either flag is enough to show tab 2. For example, hasOwnObjects false with
                    // canDelegate true still shows it.
                    if (hasOwnObjects || canDelegate) {
                        NavigationBarItem(
                            selected = tab.value == 2,
                            onClick = remember { SelectTabTwo(userPickedTab, tab) },
                            icon = { Icon(Icons.Filled.List, contentDescription = null) },
                            label = {
                                Text(
                                    stringResource(R.string.nav_allowlist),
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            },
                        )
                    }
                    // Tab 3 has no condition and is always the last item.
                    NavigationBarItem(
                        selected = tab.value == 3,
                        onClick = remember { SelectTabThree(userPickedTab, tab) },
                        icon = { Icon(Icons.Filled.Settings, contentDescription = null) },
                        label = {
                            Text(
                                stringResource(R.string.nav_settings_short),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        },
                    )
}
