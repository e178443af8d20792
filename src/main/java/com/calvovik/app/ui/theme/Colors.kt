package com.calvovik.app.ui.theme

import androidx.compose.ui.graphics.Color

/** Container of a warning action (the corridor map's "done" while drawing). */
val WarnAmber = Color(0xFFFFB300)

/** Container of a confirming action (the corridor map's save). */
val okGreen = Color(0xFF3BA55D)
