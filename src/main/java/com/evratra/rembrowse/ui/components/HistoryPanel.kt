/*
 * Shows browsing history as a searchable list, grouped by day, where each entry can be opened or
 * removed and the whole history can be cleared after confirmation. HistoryPanel first narrows the
 * entries with filterHistory using the search text. It then buckets the matches with groupByDay
 * and renders each bucket as a dayLabel header followed by HistoryRow items. Every user action
 * leaves through the HistoryActions callbacks. The panel itself holds only the search text and
 * whether the clear dialog is open, and the three top-level helpers work on plain lists and dates
 * without Compose state.
 */
package com.evratra.rembrowse.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.evratra.rembrowse.model.HistoryEntry
import com.evratra.rembrowse.util.UrlResolver

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/**
 * Defaults are evaluated left to right, so a caller that passes only zone still gets today
 * computed in that same zone.
 */
@Composable
fun HistoryPanel(
    entries: List<HistoryEntry>,
    historyEnabled: Boolean,
    actions: HistoryActions,
    modifier: Modifier = Modifier,
    zone: ZoneId = ZoneId.systemDefault(),
    today: LocalDate = LocalDate.now(zone),
) {
    val colors = MaterialTheme.colorScheme
    // The query is kept with rememberSaveable and survives recreation, while the dialog flag below
    // uses plain remember and starts closed again.
    var query by rememberSaveable { mutableStateOf("") }
    var showConfirmClear by remember { mutableStateOf(false) }

    // Filtering reruns only when entries or the raw query change, and grouping reruns only when
    // that result or zone changes; trimming happens inside filterHistory.
    val filtered = remember(entries, query) { filterHistory(entries, query) }
    val groups = remember(filtered, zone) { groupByDay(filtered, zone) }

    Column(modifier.testTag("history_panel")) {
        // Search field and Clear button — side by side.
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.weight(1f).testTag("history_search"),
                placeholder = { Text("Search history") },
                leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null) },
                singleLine = true,
            )
            Spacer(Modifier.width(8.dp))
            // Enablement follows the full list, not the filtered one, so Clear stays available
            // while a search hides everything, and clearing removes all entries, not just the
            // visible matches.
            TextButton(
                onClick = { showConfirmClear = true },
                modifier = Modifier.testTag("history_clear"),
                enabled = entries.isNotEmpty(),
            ) {
                Text("Clear")
            }
        }

        Spacer(Modifier.padding(top = 8.dp))

        // The full list is checked before the filtered one, so the history-off text appears only
        // when nothing is stored. A blank query returns every entry, so the no-match branch
        // implies a non-blank query.
        if (entries.isEmpty()) {
            EmptyHistoryText(
                if (historyEnabled) "Pages you visit will be listed here."
                else "Browsing history is off."
            )
        } else if (filtered.isEmpty()) {
            EmptyHistoryText("No pages match “${query.trim()}”.")
        } else {
            LazyColumn(Modifier.fillMaxWidth()) {
                for ((day, dayEntries) in groups) {
                    // The "day-" and "entry-" prefixes keep header keys and row keys from
                    // colliding within the same LazyColumn.
                    item(key = "day-$day") {
                        Text(
                            dayLabel(day, today),
                            style = MaterialTheme.typography.labelLarge,
                            color = colors.primary,
                            modifier = Modifier
                                .padding(top = 16.dp, bottom = 4.dp)
                                .semantics { heading() },
                        )
                    }
                    items(
                        dayEntries,
                        key = { e -> "entry-${e.url}" },
                    ) { entry ->
                        HistoryRow(
                            entry = entry,
                            zone = zone,
                            onOpen = { actions.onOpen(entry.url) },
                            onRemove = { actions.onRemove(entry.url) },
                        )
                    }
                }
            }
        }
    }

    // The dialog sits outside the Column, so it is drawn over the panel rather than inside the
    // list layout.
    if (showConfirmClear) {
        AlertDialog(
            onDismissRequest = { showConfirmClear = false },
            confirmButton = {
                PrimaryDialogButton(
                    "Clear",
                    onClick = {
                        showConfirmClear = false
                        actions.onClear()
                    },
                )
            },
            dismissButton = {
                TextButton(onClick = { showConfirmClear = false }) {
                    Text("Cancel")
                }
            },
            title = { Text("Clear history?") },
            text = {
                Text(
                    if (entries.size == 1)
                        "The 1 page in your history will be removed. This can't be undone."
                    else
                        "All ${entries.size} pages in your history will be removed. This can't be undone."
                )
            },
        )
    }
}

@Composable
private fun HistoryRow(
    entry: HistoryEntry,
    zone: ZoneId,
    onOpen: () -> Unit,
    onRemove: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // If no host can be extracted, as for a URL without a host part, the row shows the full URL
    // instead.
    val domain = UrlResolver.extractDisplayHost(entry.url)
    val domainOrUrl = if (domain.isBlank()) entry.url else domain
    // The time is cached per timestamp and zone and formatted in the short localized style, for
    // example a 14:05 visit shown as "2:05 PM" in a US locale.
    val timeText = remember(entry.visitedAtMillis, zone) {
        Instant.ofEpochMilli(entry.visitedAtMillis)
            .atZone(zone)
            .toLocalTime()
            .format(
                DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
                    .withLocale(Locale.getDefault())
            )
    }
    // The whole row opens the page, and the remove button at its end handles its own clicks
    // separately.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clickable(onClickLabel = "Open", onClick = onOpen)
            .padding(start = 4.dp)
            .testTag("history_entry_${entry.url}"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SiteIcon(entry.url, entry.displayTitle)
        Column(Modifier.weight(1f)) {
            Text(
                entry.displayTitle,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                "$domainOrUrl · $timeText",
                style = MaterialTheme.typography.bodySmall,
                color = colors.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        RemIconButton(
            icon = Icons.Outlined.Close,
            contentDescription = "Remove ${entry.displayTitle} from history",
            onClick = onRemove,
            size = 18.dp,
        )
    }
}

@Composable
private fun EmptyHistoryText(message: String) {
    Text(
        message,
        style = MaterialTheme.typography.bodyMedium,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(vertical = 24.dp),
    )
}

/** Keeps [entries] whose title or URL contains every whitespace-separated token. */
fun filterHistory(entries: List<HistoryEntry>, query: String): List<HistoryEntry> {
    // Trimming before splitting matters: for "  kotlin  docs " the split gives ["kotlin", "docs"],
    // and for an empty query the lone "" is filtered out, leaving no tokens.
    val tokens = query.trim()
        .split(Regex("\\s+"))
        .filter { it.isNotEmpty() }
    if (tokens.isEmpty()) return entries
    // Tokens are ANDed and each may match either title or URL, ignoring case; "wiki kotlin" keeps
    // an entry titled "Kotlin" whose URL contains "wikipedia". The raw title is searched, not
    // displayTitle.
    return entries.filter { entry ->
        tokens.all { token ->
            entry.title.contains(token, ignoreCase = true) ||
                entry.url.contains(token, ignoreCase = true)
        }
    }
}

/** Buckets entries by local [LocalDate], most recent day first. */
fun groupByDay(
    entries: List<HistoryEntry>,
    zone: ZoneId,
): List<Pair<LocalDate, List<HistoryEntry>>> {
    // A LinkedHashMap keeps input order inside each day, and since only the days are sorted
    // afterwards, entries within a day stay in the order the caller supplied.
    val grouped = LinkedHashMap<LocalDate, MutableList<HistoryEntry>>()
    for (entry in entries) {
        // The day depends on zone: the same instant near midnight can land on different dates in
        // different zones.
        val day = Instant.ofEpochMilli(entry.visitedAtMillis)
            .atZone(zone)
            .toLocalDate()
        grouped.getOrPut(day) { mutableListOf() }.add(entry)
    }
    // Sorting the pairs by date descending puts the newest day first; days with no visits simply
    // produce no group.
    return grouped.toList().sortedByDescending { it.first }
}

/** Today / Yesterday / long-form date label for a header. */
fun dayLabel(day: LocalDate, today: LocalDate): String = when (day) {
    // Matching uses LocalDate equality: today minus one gives "Yesterday", while two days back, or
    // any future date, falls through to the full localized date.
    today -> "Today"
    today.minusDays(1) -> "Yesterday"
    else -> day.format(
        DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL).withLocale(Locale.getDefault())
    )
}
