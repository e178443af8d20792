package com.calvovik.app.data

/** Вызов по геозоне, ожидающий подтверждения: ключ действия, название и время звонка по отсчёту. */
class PendingGeoCall(val key: String, val label: String, val fireAt: Long)
