package com.calvovik.app.store

/** 部件 id 字符串→整数(非整数得 null);供 Prefs.allWidgetIds 过滤。 */
internal object AllWidgetIdToInt : (String) -> Int? {
    /**
     * Padded, overflowing or non-numeric keys such as " 3" give null instead of throwing.
     */
    override fun invoke(k: String): Int? = k.toIntOrNull()
}
