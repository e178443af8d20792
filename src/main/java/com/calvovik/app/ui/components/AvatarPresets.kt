package com.calvovik.app.ui.components

import androidx.compose.ui.graphics.Color
import com.calvovik.app.R

/** Preset object icons; an override's icon source "preset:N" picks entry N of both lists. */
val AVATAR_PRESET_DRAWABLES: List<Int> = listOf(
    R.drawable.obj_icon_1, R.drawable.obj_icon_2, R.drawable.obj_icon_3, R.drawable.obj_icon_4,
    R.drawable.obj_icon_5, R.drawable.obj_icon_6, R.drawable.obj_icon_7, R.drawable.obj_icon_8,
)

val AVATAR_PRESET_COLORS: List<Color> = listOf(
    Color(0xFF3BA55D), Color(0xFF1E88E5), Color(0xFFE5B409), Color(0xFFCC3322),
    Color(0xFF8E24AA), Color(0xFF00897B), Color(0xFFF4511E), Color(0xFF546E7A),
)

/** N of "preset:N" when it names a preset, else null (no source, an uploaded file, a bad index). */
fun avatarPresetIndex(iconSource: String?): Int? =
    iconSource?.removePrefix("preset:")?.takeIf { it != iconSource }?.toIntOrNull()
        ?.takeIf { it in AVATAR_PRESET_DRAWABLES.indices }
