package com.calvovik.app.data

/** Промо-баннер. */
data class PromoData(
    val id: Int,
    val type: String,
    val iconUrl: String?,
    val bannerUrl: String?,
    val title: String,
    val body: String?,
    val buttonText: String?,
    val buttonUrl: String?,
    val bgColor: String?,
    val textColor: String?,
    val displayMode: String,
    val cacheTtl: Int,
    val heightDp: Int
)
