package com.calvovik.app.data

/** Строка журнала. */
data class JournalEntry(
    val ts: Long,
    val who: String,
    val what: String,
    val actionKey: String = "",
    val result: String = "",
    val level: String = ""
)
