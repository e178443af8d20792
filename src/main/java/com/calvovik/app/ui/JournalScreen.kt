/*
 * Shows the app's journal newest first, with buttons to share, copy or clear it. On entering the
 * screen it pulls the journal on the IO dispatcher and ignores any failure. The screen reads
 * AppState.journal, caches a reversed copy, and builds one unique key per row so the LazyColumn
 * can track items. Share and copy both turn the unreversed list into text through journalAsText.
 * Clear calls Journal.clear and then shows a snackbar message.
 */
package com.calvovik.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.DeleteSweep
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.calvovik.app.R
import com.calvovik.app.data.AppState
import com.calvovik.app.data.Journal
import com.calvovik.app.data.JournalEntry
import com.calvovik.app.data.PassJournal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Locale.getDefault() is read once, when these top-level formatters are created. A later locale
 * change does not reach them.
 */
private val journalTimeFmt = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
private val journalDateFmt = SimpleDateFormat("dd.MM", Locale.getDefault())

@Composable
fun JournalScreen(
    snack: (String) -> Unit
) {
    val ctx = LocalContext.current
    val list = AppState.journal
    // Keyed on list.size, so the reversed copy is rebuilt only when the entry count changes. An
    // edit that keeps the count keeps showing the old copy.
    val reversed = remember(list.size) { list.reversed() }
    // LazyColumn keys must be unique, so repeated ts/who/what triples get a counter suffix. For
    // example, three equal entries with base "100_A_B" become "100_A_B", "100_A_B#2" and
    // "100_A_B#3". Counting runs in reversed order, so the newest of them keeps the plain key.
    val reversedKeys = remember(reversed) {
        val seen = HashMap<String, Int>()
        reversed.map {
            val base = "${it.ts}_${it.who}_${it.what}"
            val n = (seen[base] ?: 0) + 1
            seen[base] = n
            if (n == 1) base else "$base#$n"
        }
    }
    // stringResource is composable, so both messages are resolved here. The click lambdas below
    // cannot call it.
    val copiedMsg = stringResource(R.string.journal_copied)
    val clearedMsg = stringResource(R.string.journal_cleared)

    // Подтягиваем журнал при входе на экран; ошибки игнорируются.
    LaunchedEffect(Unit) {
        // Runs once each time the screen enters composition, keeping the pull off the main thread.
        withContext(Dispatchers.IO) {
            runCatching { PassJournal.pull(ctx, "журнал") }
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        ElevatedCard(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // All three buttons test the live list, not the cached reversed copy, to decide
                // whether they are enabled.
                JournalActionButton(Icons.Outlined.Share, stringResource(R.string.journal_share), list.isNotEmpty()) {
                    shareJournal(ctx, list)
                }
                JournalActionButton(Icons.Outlined.ContentCopy, stringResource(R.string.journal_copy), list.isNotEmpty()) {
                    copyJournal(ctx, list)
                    snack(copiedMsg)
                }
                // Remembered on snack and clearedMsg, so recompositions reuse the same lambda
                // instance until either one changes.
                val onClear = remember(snack, clearedMsg) { {
                    Journal.clear()
                    snack(clearedMsg)
                } }
                JournalActionButton(Icons.Outlined.DeleteSweep, stringResource(R.string.journal_clear), list.isNotEmpty(), onClear)
            }
        }

        Spacer(Modifier.height(12.dp))

        // An empty journal shows a centred placeholder instead of the list.
        if (reversed.isEmpty()) {
            Box(Modifier.fillMaxWidth().padding(top = 48.dp), contentAlignment = Alignment.Center) {
                Text(
                    stringResource(R.string.journal_empty),
                    style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        } else {
            LazyColumn(Modifier.fillMaxSize()) {
                // The index i selects from reversedKeys, which has the same length and order as
                // reversed.
                itemsIndexed(reversed, key = { i, _ -> reversedKeys[i] }) { _, it ->
                    JournalRow(it)
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))
                }
                // Leaves 120dp of empty space after the last row.
                item { Spacer(Modifier.height(120.dp)) }
            }
        }
    }
}

/**
 * Stacks an icon button over a text label, and the label also serves as the icon's content
 * description. When the button is disabled, the label is drawn at 0.4 alpha.
 */
@Composable
private fun JournalActionButton(
    icon: ImageVector,
    label: String,
    enabled: Boolean,
    onClick: () -> Unit
) {
    Column(
        modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        IconButton(onClick = onClick, enabled = enabled) {
            Icon(imageVector = icon, contentDescription = label)
        }
        Text(
            text = label,
            style = MaterialTheme.typography.labelSmall,
            color = if (enabled) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f)
        )
    }
}

/**
 * Lays out one entry in two rows that share a 68dp right-aligned left column: the time over the
 * date. On the right, who sits on the first row, and the resolved action plus an optional result
 * sit on the second. The result takes its colour from level: "success" uses primary, "danger" uses
 * error, and any other value uses onSurfaceVariant. The small y offsets nudge the texts
 * vertically.
 */
@Composable
private fun JournalRow(e: JournalEntry) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Bottom) {
            Text(
                text = formatJournalTime(e.ts),
                modifier = Modifier.width(68.dp),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurface,
                textAlign = TextAlign.End
            )
            Spacer(Modifier.width(12.dp))
            Text(
                text = e.who,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            Text(
                text = formatJournalDate(e.ts),
                modifier = Modifier.width(68.dp).offset(y = 6.dp),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.End
            )
            Spacer(Modifier.width(12.dp))
            Text(
                text = Journal.resolveWhat(e),
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.offset(y = 2.dp)
            )
            // A blank result adds nothing, not even the " · " separator.
            if (e.result.isNotBlank()) {
                val resColor = when (e.level) {
                    "success" -> MaterialTheme.colorScheme.primary
                    "danger"  -> MaterialTheme.colorScheme.error
                    else      -> MaterialTheme.colorScheme.onSurfaceVariant
                }
                Text(
                    text = " · ${e.result}",
                    style = MaterialTheme.typography.bodyMedium,
                    color = resColor,
                    modifier = Modifier.offset(y = 3.dp)
                )
            }
        }
    }
}

/**
 * ts is treated as epoch milliseconds.
 */
private fun formatJournalTime(ts: Long): String = journalTimeFmt.format(Date(ts))
private fun formatJournalDate(ts: Long): String = journalDateFmt.format(Date(ts))

/**
 * Writes one line per entry in the list's own order, which is the reverse of the screen's order.
 * Each line reads "date time  who → action", followed by " · result" only when the result is not
 * blank. A new formatter is made on every call.
 */
private fun journalAsText(list: List<JournalEntry>): String {
    val df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    return buildString {
        for (e in list) {
            append(df.format(Date(e.ts)))
            append("  ")
            append(e.who)
            append(" → ")
            append(Journal.resolveWhat(e))
            if (e.result.isNotBlank()) append(" · ").append(e.result)
            append('\n')
        }
    }
}

/**
 * Replaces the current primary clip with the journal as plain text under the label "Journal".
 */
private fun copyJournal(ctx: Context, list: List<JournalEntry>) {
    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    cm.setPrimaryClip(ClipData.newPlainText("Journal", journalAsText(list)))
}

/**
 * Sends the journal text through a system chooser with an empty title.
 */
private fun shareJournal(ctx: Context, list: List<JournalEntry>) {
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, journalAsText(list))
    }
    runCatching {
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work when ctx is not an Activity. runCatching
        // drops any exception, such as no matching activity being found, without telling the user.
        ctx.startActivity(Intent.createChooser(send, "").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
