/*
 * Shows a rule's time entries with a delete button on each and, when not locked, two draft text
 * fields and an add button that append a new entry. Every change goes out through save as a whole
 * new list, so the shown list changes only when the caller recomposes with what was saved. Entries
 * hold minutes of the day: hhmm turns them into text for display, and minutesOf parses what the
 * user types.
 */
package com.calvovik.app.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.calvovik.app.R
import com.calvovik.app.store.Prefs

/**
 * Time windows of a rule, every day of the week. "From" alone (or from = to) is an exact time.
 * In "all" mode a window counts from its start to its end; otherwise only the minutes after its start.
 */
@Composable
internal fun TimeInlineEditor(combineMode: String, entries: List<Prefs.TimeEntry>, save: (List<Prefs.TimeEntry>) -> Unit, locked: Boolean) {
    StatusLine(stringResource(if (combineMode == "all") R.string.automation_time_hint_interval else R.string.automation_time_hint_exact))
    entries.forEachIndexed { i, e ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            // An exact entry shows only its start, e.g. 480 gives "08:00"; any other entry shows
            // both ends, e.g. "08:00 – 20:00".
            Text(hhmm(e.fromMin) + if (e.isExact()) "" else " – " + hhmm(e.toMin), Modifier.weight(1f))
            // Removal goes by position, so each press drops one entry even when another has the
            // same times.
            if (!locked) IconButton({ save(entries.filterIndexed { j, _ -> j != i }) }) {
                Icon(Icons.Outlined.Delete, stringResource(R.string.delete))
            }
        }
    }
    // A locked editor shows only the list, with no draft fields and no add button.
    if (locked) return
    var from by remember { mutableStateOf("") }
    var to by remember { mutableStateOf("") }
    Row {
        OutlinedTextField(from, { from = it }, Modifier.weight(1f), singleLine = true, placeholder = { Text("08:00") },
            label = { Text(stringResource(R.string.automation_time_from)) })
        OutlinedTextField(to, { to = it }, Modifier.weight(1f), singleLine = true, placeholder = { Text("20:00") },
            label = { Text(stringResource(R.string.automation_time_to)) })
    }
    TextButton({
        // Add does nothing while "from" does not parse; the button is also disabled in that case.
        val f = minutesOf(from) ?: return@TextButton
        // A blank or unparsable "to" falls back to the start, which makes an exact entry: "8:30"
        // with an empty "to" saves (510, 510). The new entry gets an empty day set.
        save(entries + Prefs.TimeEntry(emptySet(), f, minutesOf(to) ?: f))
        // The drafts are cleared only after save has been called.
        from = ""; to = ""
    }, enabled = minutesOf(from) != null) { Text(stringResource(R.string.automation_time_add_interval)) }
}

/**
 * For example, 75 gives "01:15".
 */
private fun hhmm(min: Int) = "%02d:%02d".format(min / 60, min % 60)

/** "H:MM" or "HH:MM" as minutes of the day, else null. */
private fun minutesOf(s: String): Int? {
    // Trimming lets " 8:05 " parse. The hour may have one or two digits, but the minutes must have
    // two, so "8:5" gives null.
    val (h, m) = Regex("(\\d{1,2}):(\\d{2})").matchEntire(s.trim())?.destructured ?: return null
    // "24:00" and "12:60" give null, and "23:59" gives 1439.
    return if (h.toInt() < 24 && m.toInt() < 60) h.toInt() * 60 + m.toInt() else null
}
