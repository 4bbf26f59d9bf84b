/*
 * Builds and shows a keyboard-driven command palette dialog. buildPaletteResults turns the trimmed
 * query into an ordered list of PaletteCommand rows: promoted commands, matching hosts, one "go"
 * row that searches or opens the input, hosts matched by address, commands matched by label, open
 * tabs and history. CommandPalette rebuilds that list whenever the query or an input list changes.
 * It also holds a selected index that the arrow keys move, Enter hands to runCommand, and the list
 * scrolls to follow. PaletteRow draws each row, and promotionRank, words and startsAWord supply
 * the matching rules.
 */
package com.evratra.rembrowse.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Tab
import androidx.compose.material.icons.outlined.Terminal
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.evratra.rembrowse.model.BrowserTab
import com.evratra.rembrowse.model.HistoryEntry
import com.evratra.rembrowse.ui.theme.RemDimens
import com.evratra.rembrowse.util.UrlResolver

import java.util.Locale

/**
 * Command palette dialog: web search or direct open for the typed input, palette actions, SSH
 * hosts, tab switching, and history.
 */
@Composable
fun CommandPalette(
    commands: List<PaletteCommand>,
    tabs: List<BrowserTab>,
    /** Visited-page history; entries whose URL is open in a tab are skipped. */
    history: List<HistoryEntry> = emptyList(),
    /** Saved SSH servers, offered as connect actions. */
    hosts: List<PaletteHost> = emptyList(),
    onNavigate: (String) -> Unit,
    onSelectTab: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    // Holds the raw text. Trimming happens in buildPaletteResults, so added spaces still rebuild
    // the list but give the same rows.
    var query by remember { mutableStateOf("") }
    // Holds a position in filtered, not a row id, so it points at whatever row now sits at that
    // position after a rebuild.
    val selectedIndex = remember { mutableIntStateOf(0) }
    val focus = remember { FocusRequester() }
    val listState = rememberLazyListState()

    // Rebuilt only when one of these keys changes. onNavigate and onSelectTab are not keys, so the
    // rows keep the lambdas captured at the last rebuild.
    val filtered =
        remember(query, commands, tabs, history, hosts) {
            buildPaletteResults(query, commands, tabs, onNavigate, onSelectTab, history, hosts)
        }

    // Keep selection in range as the filtered list shrinks/grows.
    LaunchedEffect(filtered.size) { selectedIndex.intValue = selectedIndex.intValue.coerceIn(0, (filtered.size - 1).coerceAtLeast(0)) }
    // Scrolls each time the index changes. The isNotEmpty guard skips scrolling when there is no
    // item to scroll to.
    LaunchedEffect(selectedIndex.intValue) { if (filtered.isNotEmpty()) listState.animateScrollToItem(selectedIndex.intValue) }

    // Keyboard Enter goes through this lambda, while clicks use CommandPaletteRunAction; both
    // receive onDismiss.
    val run = { command: PaletteCommand -> runCommand(onDismiss, command) }

    // Turning off the platform default width lets the Surface's own widthIn and fillMaxWidth set
    // the width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // Touchpad-as-mouse handling has to be set up again inside the dialog window.
        TouchpadAsMouseInDialog()
        // Initial focus; a failure to focus is ignored.
        LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
        // Padding comes before widthIn, so the 16 dp margin sits outside the 560 dp cap. The
        // dialog content can reach 592 dp while the card stays at most 560 dp.
        Surface(
            modifier =
                Modifier
                    .padding(16.dp)
                    .widthIn(max = 560.dp)
                    .fillMaxWidth()
                    .testTag("command_palette"),
            shape = MaterialTheme.shapes.large,
            color = scheme.surface,
            contentColor = scheme.onSurface,
            tonalElevation = 0.dp,
            shadowElevation = 16.dp,
            border = BorderStroke(1.dp, scheme.primaryContainer),
        ) {
            Column {
                // Input row — type to filter.
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        Icons.Outlined.Search,
                        contentDescription = null,
                        tint = scheme.onSurfaceVariant,
                        modifier = Modifier.size(RemDimens.iconSize),
                    )
                    Spacer(Modifier.width(12.dp))
                    BasicTextField(
                        value = query,
                        onValueChange = {
                            query = it
                            selectedIndex.intValue = 0
                        },
                        singleLine = true,
                        modifier =
                            Modifier
                                .weight(1f)
                                .focusRequester(focus)
                                .testTag("command_palette_input")
                                .onPreviewKeyEvent { e ->
                                    if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                                    // Only KeyDown events reach this point; KeyUp returns false
                                    // above and passes through. Keys that are handled return true,
                                    // so the text field never receives them.
                                    when (e.key) {
                                        Key.DirectionDown -> {
                                            // Stops at the last row. For example, with 3 rows an
                                            // index of 2 becomes 3 and is clamped back to 2. With
                                            // an empty list the upper bound is 0.
                                            selectedIndex.intValue =
                                                (selectedIndex.intValue + 1).coerceAtMost((filtered.size - 1).coerceAtLeast(0))
                                            true
                                        }

                                        Key.DirectionUp -> {
                                            // Stops at the first row; it never goes below 0.
                                            selectedIndex.intValue = (selectedIndex.intValue - 1).coerceAtLeast(0)
                                            true
                                        }

                                        Key.Enter -> {
                                            // getOrNull covers an index that is briefly out of
                                            // range before the LaunchedEffect clamps it. Enter is
                                            // consumed even when no row runs.
                                            filtered.getOrNull(selectedIndex.intValue)?.let(run)
                                            true
                                        }

                                        Key.Escape -> {
                                            // Escape closes the palette from the text field itself
                                            // and is consumed here.
                                            onDismiss()
                                            true
                                        }

                                        else -> false
                                    }
                                },
                        textStyle =
                            MaterialTheme.typography.bodyLarge.copy(
                                color = scheme.onSurface,
                            ),
                        cursorBrush = SolidColor(scheme.primary),
                        decorationBox = { inner ->
                            if (query.isEmpty()) {
                                // The placeholder is drawn before inner(), so the cursor draws
                                // over it. It shows only while the untrimmed query is empty, so a
                                // single space hides it.
                                Text(
                                    "ssh, search, or type a URL — Ctrl+D bookmarks",
                                    style = MaterialTheme.typography.bodyLarge,
                                    color = scheme.onSurfaceVariant,
                                )
                            }
                            inner()
                        },
                    )
                    // The Esc hint is also clickable and dismisses the palette the same way the
                    // key does.
                    ShortcutHint("Esc", modifier = Modifier.clickable(onClick = onDismiss))
                }

                // Hairline divider.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(scheme.outlineVariant),
                )

                // Allows 48 dp per row, keeps one 48 dp slot when there are no rows, and caps the
                // height at 436 dp. For example, 5 rows give 240 dp, 10 rows give 480 dp capped to
                // 436, and an empty list gives 48 dp.
                val listHeight = (
                    (filtered.size * 48 + if (filtered.isEmpty()) 48 else 0)
                        .coerceAtMost(436)
                        .dp
                )
                LazyColumn(
                    state = listState,
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .height(listHeight)
                            .padding(horizontal = 6.dp, vertical = 6.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // Rows are keyed by id, so ids must not repeat within a list.
                    // buildPaletteResults keeps promoted commands out of the label matches and
                    // name-matched hosts out of the address matches so those rows do not appear
                    // twice.
                    items(filtered.size, key = { filtered[it].id }) { idx ->
                        val c = filtered[idx]
                        // A row whose id is "nomatch" is drawn as centered plain text, with no
                        // click handler or selection highlight.
                        if (c.id == "nomatch") {
                            Box(
                                modifier =
                                    Modifier
                                        .fillMaxWidth()
                                        .padding(horizontal = 6.dp, vertical = 12.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    text = c.label,
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = scheme.onSurfaceVariant,
                                )
                            }
                        } else {
                            // The click lambda is remembered per row and dismiss callback. The
                            // highlight comes only from comparing the row's position with the
                            // selected index.
                            PaletteRow(c, selected = idx == selectedIndex.intValue, onClick = remember(onDismiss, c) { CommandPaletteRunAction(c, onDismiss) })
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one full-width, at least 48 dp tall, clickable row with an icon, a one-line label and
 * optional shortcut key caps. Selection changes the colors and is also exposed through the
 * semantics selected flag.
 */
@Composable
fun PaletteRow(
    command: PaletteCommand,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    // Selected rows use onPrimaryContainer on a primaryContainer background with a primary border.
    // Unselected rows use onSurface on a transparent background with no visible border.
    val contentColor = if (selected) scheme.onPrimaryContainer else scheme.onSurface
    // clip comes before background, so the highlight fill follows the small shape's corners.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .clip(MaterialTheme.shapes.small)
                .background(if (selected) scheme.primaryContainer else Color.Transparent)
                .border(1.dp, if (selected) scheme.primary else Color.Transparent, MaterialTheme.shapes.small)
                .clickable(role = Role.Button, onClick = onClick)
                .semantics { this.selected = selected }
                .testTag("palette_${command.id}")
                .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon takes the content color only when the row is selected; otherwise it stays at
        // onSurfaceVariant.
        Icon(
            command.icon,
            contentDescription = null,
            tint = if (selected) contentColor else scheme.onSurfaceVariant,
            modifier = Modifier.size(RemDimens.iconSize),
        )
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives the label the leftover width, so a long label ends in an ellipsis
        // instead of pushing the shortcut caps out.
        Text(
            text = command.label,
            style = MaterialTheme.typography.bodyMedium,
            color = contentColor,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        if (command.shortcut != null) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each '+'-separated piece becomes its own bordered cap. For example,
                // "Ctrl+Shift+P" gives three caps: Ctrl, Shift and P.
                command.shortcut.split('+').forEach { key ->
                    Box(
                        modifier =
                            Modifier
                                .border(
                                    1.dp,
                                    if (selected) {
                                        // On a selected row the cap border is the content color at
                                        // 40% alpha, so it shows against the primaryContainer
                                        // fill.
                                        contentColor.copy(alpha = 0.4f)
                                    } else {
                                        scheme.outlineVariant
                                    },
                                    MaterialTheme.shapes.extraSmall,
                                ).padding(horizontal = 6.dp, vertical = 2.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        ShortcutHint(
                            key,
                            color = if (selected) contentColor else scheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Keeps the first [limit] rows but never drops the `go` (navigate) row: when it falls outside the
 * limit, it replaces the last kept row.
 */
internal fun limitKeepingGoRow(rows: List<PaletteCommand>, limit: Int): List<PaletteCommand> {
    val kept = rows.take(limit)
    // If go is already within the limit, or there is no go row at all, the plain prefix is
    // returned.
    if (kept.any { it.id == "go" }) return kept
    val go = rows.firstOrNull { it.id == "go" } ?: return kept
    // For example, rows [a, b, c, go] with limit 2 give [a, go].
    return kept.dropLast(1) + go
}

/**
 * Assembles the ordered palette rows for one query; the only state it uses is its arguments. An
 * empty or all-whitespace query returns every command followed by every host, with no go row, tabs
 * or history.
 */
internal fun buildPaletteResults(
    query: String,
    commands: List<PaletteCommand>,
    tabs: List<BrowserTab>,
    onNavigate: (String) -> Unit,
    onSelectTab: (String) -> Unit,
    history: List<HistoryEntry> = emptyList(),
    hosts: List<PaletteHost> = emptyList(),
): List<PaletteCommand> {
    val q = query.trim()
    if (q.isEmpty()) return commands + hosts.map(::hostRow)

    // A query that would go to web search and contains no '.', ':' or '/' may name a palette
    // command, so a matching command goes *above* the searchable row. Queries that resolve to
    // an address get no promotion.
    val resolvesToSearch =
        UrlResolver.resolveInput(q).startsWith(UrlResolver.DEFAULT_SEARCH_ENGINE_PREFIX)
    // This checks only '.', ':' and '/', so a query with spaces such as "new tab" still counts as
    // a single word here.
    val singleWord = q.none { it == '.' || it == ':' || it == '/' }
    val promoted =
        if (!resolvesToSearch || !singleWord) {
            emptyList()
        } else {
            // Only promotable commands are ranked. They are sorted by rank, then by shorter label.
            // For example, for "tab", a label "New tab" ranks 0 because it has the whole word, and
            // "Close all tabs" ranks 2 because it has a word prefix, so "New tab" comes first.
            commands
                .filter { it.promotable }
                .mapNotNull { c -> promotionRank(c, q)?.let { rank -> c to rank } }
                .sortedWith(compareBy({ it.second }, { it.first.label.length }))
                .map { it.first }
        }

    // An explicit `ssh` scope matches hosts by name or address. Otherwise a search-bound query of
    // 3+ characters matches host names at a word start, and any query of 3+ characters matches
    // host addresses at a word start; address matches are listed after the go row.
    val ssh = SSH_PREFIX.matchEntire(q)
    // Kotlin's groupValues gives "" for an unmatched optional group. So a bare "ssh" (the query is
    // already trimmed) gives an empty filter, which startsAWord accepts for every host, listing
    // all hosts. "ssh prod" gives "prod".
    val sshQuery = ssh?.groupValues?.get(1)
    val hostHits =
        when {
            // sshQuery is non-null whenever ssh matched. In ssh scope a host qualifies by a
            // word-start match in either its name or its address.
            ssh != null -> hosts.filter { startsAWord(sshQuery!!, it.name) || startsAWord(sshQuery, it.address) }
            // Outside ssh scope, a name match needs a search-bound query with no '.', ':' or '/'
            // and at least 3 characters.
            resolvesToSearch && singleWord && q.length >= 3 -> hosts.filter { startsAWord(q, it.name) }
            else -> emptyList()
        }
    val hostByAddress =
        if (ssh == null && q.length >= 3) {
            hosts.filter { it !in hostHits && startsAWord(q, it.address) }
        } else {
            emptyList()
        }

    val result = mutableListOf<PaletteCommand>()
    result += promoted
    result += hostHits.map(::hostRow)
    result +=
        PaletteCommand(
            id = "go",
            label = if (resolvesToSearch) "Search the web for “$q”" else "Open $q",
            icon = if (resolvesToSearch) Icons.Outlined.Search else Icons.Outlined.Language,
            action = { onNavigate(q) },
        )
    result += hostByAddress.map(::hostRow)

    // Promoted commands are recorded so the label match below does not list them a second time.
    val inserted = promoted.map { it.id }.toHashSet()
    // This is a plain case-insensitive substring test at any length. For example, "ta" lists "New
    // tab" here even though it is too short to be promoted.
    result +=
        commands.filter { c ->
            c.id !in inserted && c.label.contains(q, ignoreCase = true)
        }

    // New-tab pages are skipped. Tabs match on title or URL and are kept in tab-list order, at
    // most 6.
    val tabHits =
        tabs
            .filter { !it.isNewTabPage }
            .filter { it.displayTitle.contains(q, ignoreCase = true) || it.url.contains(q, ignoreCase = true) }
            .take(6)
    result +=
        tabHits.map { t ->
            PaletteCommand(
                id = "tab-${t.id}",
                label = "Switch to ${t.displayTitle}",
                icon = Icons.Outlined.Tab,
                action = { onSelectTab(t.id) },
            )
        }

    // History, excluding URLs already open as tabs.
    val openUrls = tabs.map { it.url }.toSet()
    // Open URLs are removed before take(5), so tabs that are already open do not use up the five
    // history slots. The comparison is exact string equality.
    val historyHits =
        filterHistory(history, q).filterNot { it.url in openUrls }.take(5)
    result +=
        historyHits.map { h ->
            PaletteCommand(
                id = "history-${h.url}",
                label = h.displayTitle,
                icon = Icons.Outlined.History,
                action = { onNavigate(h.url) },
            )
        }

    return result
}

/**
 * Rank of a command for a slot above the searchable row; lower ranks first, null means not
 * promoted. A phrase ranks 0 when it is the whole command name and 2 when it is a prefix of it
 * (3+ characters). A single word ranks 0 when it is a word of the name, 1 when it is a keyword
 * word, 2 when it prefixes a word of the name, and 3 when (4+ characters) it prefixes a keyword
 * word.
 */
private fun promotionRank(c: PaletteCommand, q: String): Int? {
    // For a phrase, both sides are reduced to words joined by single spaces, so spacing and
    // punctuation do not matter. For example, "new  tab" equals "New Tab" at rank 0, and "new t"
    // is a prefix at rank 2. Phrases never match keywords.
    val query = q.lowercase(Locale.ROOT)
    val name = words(c.label)
    if (query.any { it.isWhitespace() }) {
        // A typed phrase matches the whole command name, or a prefix of it.
        val joined = words(query).joinToString(" ")
        val full = name.joinToString(" ")
        return when {
            full == joined -> 0
            joined.length >= 3 && full.startsWith(joined) -> 2
            else -> null
        }
    }
    // Too short to promote anything.
    if (query.length < 3) return null
    val keywordWords = c.keywords.flatMap { words(it) }
    return when {
        // This is list membership, which means whole-word equality rather than a substring test.
        // For example, "tab" is in [new, tab].
        query in name -> 0
        query in keywordWords -> 1
        // Prefix of any word of the name.
        name.any { it.startsWith(query) } -> 2
        query.length >= 4 && keywordWords.any { it.startsWith(query) } -> 3
        else -> null
    }
}

/** Lowercased words of [s], split on anything that is neither a letter nor a digit. */
private fun words(s: String): List<String> = s.lowercase(Locale.ROOT).split(NON_WORD).filter { it.isNotEmpty() }

/** Whether [query] occurs in [target], ignoring case, at the start of a word. */
private fun startsAWord(query: String, target: String): Boolean {
    // An empty query matches every target; the bare "ssh" scope relies on this to list all hosts.
    if (query.isEmpty()) return true
    // Every occurrence is tried, not just the first. For example, "web" in "myweb web-1" is first
    // found at index 2 after 'y', which is rejected. The next find is index 6 after a space, which
    // is accepted.
    var i = target.indexOf(query, ignoreCase = true)
    while (i >= 0) {
        if (i == 0 || !target[i - 1].isLetterOrDigit()) return true
        i = target.indexOf(query, i + 1, ignoreCase = true)
    }
    // Reaching here means no occurrence of the query begins a word, including the case where the
    // query is not found at all.
    return false
}

/** `ssh`, optionally followed by whitespace and a host filter (group 1). */
private val SSH_PREFIX = Regex("""ssh(?:\s+(.*))?""", RegexOption.IGNORE_CASE)

/** Runs of characters that are neither letters nor digits. */
private val NON_WORD = Regex("[^\\p{L}\\p{N}]+")

/** Palette row that connects to an SSH host. */
private fun hostRow(h: PaletteHost): PaletteCommand =
    PaletteCommand(
        id = "ssh_${h.id}",
        label =
            if (h.name.isNotBlank() && h.name != h.address) {
                "Connect to ${h.name} (${h.address})"
            } else {
                "Connect to ${h.address}"
            },
        icon = Icons.Outlined.Terminal,
        action = h.connect,
    )
