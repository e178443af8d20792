/*
 * Press handler that clears the current focus, ignoring the gesture scope and press offset.
 */
package com.calvovik.app.ui

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset

private suspend fun clearFocusOnPress(focusManager: FocusManager, scope: PressGestureScope, offset: Offset) { focusManager.clearFocus() }
