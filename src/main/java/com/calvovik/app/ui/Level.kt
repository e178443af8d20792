package com.calvovik.app.ui

import androidx.annotation.StringRes
import androidx.compose.ui.graphics.Color

import com.calvovik.app.R

/**
 * Nivel de template de guest; `key` es el id interno. `fromKey` vuelve a
 * SUGGEST si ninguna clave coincide.
 */
internal enum class Level(val key: String, val color: Color, @StringRes val labelRes: Int, @StringRes val descRes: Int) {
    OWN("own", Color(0xFF3BA55D), R.string.guest_tpl_lvl_own, R.string.guest_tpl_lvl_own_desc),
    SUGGEST("suggest", Color(0xFFE5B409), R.string.guest_tpl_lvl_suggest, R.string.guest_tpl_lvl_suggest_desc),
    FORCE("force", Color(0xFFCC3322), R.string.guest_tpl_lvl_force, R.string.guest_tpl_lvl_force_desc);

    /**
     * An unknown or empty key falls back to SUGGEST instead of failing; ties go to declaration
     * order.
     */
    companion object { fun fromKey(k: String): Level = entries.firstOrNull { it.key == k } ?: SUGGEST }
}
