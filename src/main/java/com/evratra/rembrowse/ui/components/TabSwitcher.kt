/*
 * Renders the tab switcher as a full screen or a bordered pane, with a header of search pill, New
 * Tab button and close button, then a tab count and an adaptive grid of tab cards. The search text
 * lives here and filters uiState.tabs by title or URL. That filtered list feeds both the grid and
 * the Enter action, which opens the first match. Focus of the search field is reported upward
 * through onSearchFocusChange and can be asked for again by changing searchFocusRequests. TabCard
 * and TabSearchField only draw and forward events; every tab action goes back to the caller as a
 * callback carrying the tab id.
 */
package com.evratra.rembrowse.ui.components

import android.content.res.Configuration
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.evratra.rembrowse.model.BrowserTab
import com.evratra.rembrowse.model.BrowserUiState
import com.evratra.rembrowse.ui.theme.RemDimens

/**
 * Full-screen tab grid with a search field, a New Tab button and a close button.
 *
 * The search `query` is transient UI state and lives in this composable.
 */
@Composable
fun TabSwitcher(
    uiState: BrowserUiState,
    isPane: Boolean,
    onSelectTab: (String) -> Unit,
    onCloseTab: (String) -> Unit,
    onNewTab: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    onSearchFocusChange: (Boolean) -> Unit = {},
    searchFocusRequests: Int = 0,
) {
    val colors = MaterialTheme.colorScheme
    // Held with remember, so the query starts empty each time the switcher enters the composition.
    var query by remember { mutableStateOf("") }
    // Report the search field as unfocused when the switcher leaves the composition.
    DisposableEffect(Unit) { onDispose { onSearchFocusChange(false) } }

    // Recomputed only when the tab list or query changes, and it keeps the order of uiState.tabs.
    // A whitespace-only query trims to empty and shows every tab. For example, " git " trims to
    // "git" and keeps a tab titled "GitHub" as well as one whose URL contains "git".
    val visibleTabs = remember(uiState.tabs, query) {
        val q = query.trim()
        if (q.isEmpty()) uiState.tabs
        else uiState.tabs.filter {
            it.displayTitle.contains(q, ignoreCase = true) ||
                it.url.contains(q, ignoreCase = true)
        }
    }

    // The one requester shared by both focus effects below and attached to the text field inside
    // TabSearchField.
    val searchFocus = remember { FocusRequester() }
    // Focus the search field on open, but only with a hardware (QWERTY) keyboard.
    // Wrapped: requestFocus throws if the target is not in a focusable, laid-out
    // node yet.
    val hasHardwareKeyboard =
        LocalConfiguration.current.keyboard == Configuration.KEYBOARD_QWERTY
    // Keyed on Unit, so it runs once on entry with the keyboard value read at first composition; a
    // keyboard attached later does not trigger it.
    LaunchedEffect(Unit) {
        if (hasHardwareKeyboard) runCatching { searchFocus.requestFocus() }
    }
    // Each later change of the request counter refocuses the field after the next frame.
    val openingSearchFocusRequests = remember { searchFocusRequests }
    // The effect also runs on its first launch, and the snapshot comparison skips that run, so
    // opening focus follows only the keyboard rule above. Opened with 3, the first run sees 3 == 3
    // and returns; a change to 4 waits one frame, then requests focus.
    LaunchedEffect(searchFocusRequests) {
        if (searchFocusRequests == openingSearchFocusRequests) return@LaunchedEffect
        // Suspends until the next frame, so the request comes after the pending layout pass rather
        // than during the same composition.
        withFrameNanos {}
        runCatching { searchFocus.requestFocus() }
    }

    // As a pane it gets rounded corners and a hairline outline; otherwise it is square and
    // borderless, filling its space edge to edge.
    Surface(
        modifier = modifier
            .fillMaxSize()
            .testTag("tab_switcher"),
        shape = RoundedCornerShape(if (isPane) RemDimens.paneRadius else 0.dp),
        color = colors.surfaceContainerLowest,
        contentColor = colors.onSurface,
        border = if (isPane) BorderStroke(1.dp, colors.outlineVariant) else null,
    ) {
        Column(modifier = Modifier.padding(horizontal = 16.dp)) {
            // Header rail: search, pill New Tab, and icon Close.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The query state is hoisted here, so the field only displays it and reports
                // edits. Submitting with no matches does nothing, because firstOrNull yields null.
                // Escape closes the switcher just like the close button.
                TabSearchField(
                    query = query,
                    onQueryChange = { value -> query = value },
                    onSubmit = { visibleTabs.firstOrNull()?.let { onSelectTab(it.id) } },
                    onEscape = onDismiss,
                    onFocusChange = onSearchFocusChange,
                    requester = searchFocus,
                    modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.width(12.dp))
                Button(
                    onClick = onNewTab,
                    modifier = Modifier.testTag("switcher_new_tab"),
                    // A tighter start inset than the 24dp default.
                    contentPadding = PaddingValues(start = 12.dp, end = 16.dp),
                ) {
                    Icon(
                        imageVector = Icons.Outlined.Add,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                    )
                    Spacer(Modifier.width(6.dp))
                    Text("New Tab")
                }
                // Uses the same onDismiss as Escape in the search field, so both routes close the
                // switcher the same way.
                RemIconButton(
                    icon = Icons.Outlined.Close,
                    contentDescription = "Close tab switcher",
                    onClick = onDismiss,
                    modifier = Modifier.testTag("switcher_close"),
                )
            }

            // Sub-header: a live count, or a line for a search without matches.
            Text(
                text = when {
                    // The no-match line is checked first. The counts below use all tabs, not the
                    // filtered list: with 5 tabs and a query matching 2, the line still reads "5
                    // open tabs". A blank query with no tabs falls through to "0 open tabs".
                    query.isNotBlank() && visibleTabs.isEmpty() ->
                        "No open tabs match “${query.trim()}”"
                    uiState.tabs.size == 1 -> "1 open tab"
                    else -> "${uiState.tabs.size} open tabs"
                },
                style = MaterialTheme.typography.labelLarge,
                color = colors.onSurfaceVariant,
                modifier = Modifier.padding(bottom = 12.dp),
            )

            // Adaptive columns fit as many 200dp-minimum cells as the width allows, counting the
            // 12dp gaps. For a 652dp-wide column, (652 + 12) / (200 + 12) gives 3.13, so 3 columns
            // share the spare width.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(minSize = 200.dp),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Keying by id keeps each card's state with its tab when tabs are closed or
                // filtered out. Ids must be unique, since lazy grids reject duplicate keys.
                items(items = visibleTabs, key = { it.id }) { tab ->
                    TabCard(
                        tab = tab,
                        selected = tab.id == uiState.activeTabId,
                        onSelect = { onSelectTab(tab.id) },
                        onClose = { onCloseTab(tab.id) },
                    )
                }
            }
        }
    }
}

/**
 * Draws one grid cell. Clip comes before background, border and clickable, so the fill, outline
 * and touch ripple all follow the rounded shape. A selected card gets a thicker primary border, a
 * primary-container thumbnail and the selected semantics flag for accessibility.
 */
@Composable
private fun TabCard(
    tab: BrowserTab,
    selected: Boolean,
    onSelect: () -> Unit,
    onClose: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val shape = MaterialTheme.shapes.medium

    Column(
        modifier = Modifier
            .clip(shape)
            .background(colors.surface)
            .border(
                width = if (selected) 1.5.dp else 1.dp,
                color = if (selected) colors.primary else colors.outlineVariant,
                shape = shape,
            )
            .clickable(role = Role.Tab, onClick = onSelect)
            .semantics { this.selected = selected }
            .testTag("switcher_tab_${tab.id}"),
    ) {
        // Thumbnail body: a tinted field sized like a thumbnail, carrying the
        // site's glyph.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1.6f)
                .background(
                    when {
                        // The thumbnail tint tracks selection, and the icon tint below switches
                        // with it so the glyph stays in contrast.
                        selected -> colors.primaryContainer
                        else -> colors.surfaceContainerHigh
                    },
                ),
            contentAlignment = Alignment.Center,
        ) {
            SiteIcon(
                url = tab.url,
                title = tab.displayTitle,
                size = 36.dp,
                isNewTabPage = tab.isNewTabPage,
                tint = if (selected) colors.onPrimaryContainer else colors.onSurfaceVariant,
            )
        }

        // Info row: title on the left, close glyph on the right.
        Row(
            modifier = Modifier.padding(start = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f gives the title whatever width the close button leaves, so long titles are
            // cut to one ellipsized line instead of pushing the button off the card.
            Text(
                text = tab.displayTitle,
                style = MaterialTheme.typography.labelLarge,
                color = colors.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                modifier = Modifier.weight(1f),
            )
            // The closure from TabSwitcher already holds this tab's id. Putting the title in the
            // description lets screen readers tell the close buttons apart.
            RemIconButton(
                icon = Icons.Outlined.Close,
                contentDescription = "Close ${tab.displayTitle}",
                onClick = onClose,
                size = 32.dp,
                iconSize = 16.dp,
                modifier = Modifier.testTag("switcher_close_${tab.id}"),
            )
        }
    }
}

/**
 * Stateless: the caller owns query and focus, and this composable only draws the pill and forwards
 * edits, Enter, Escape and focus changes.
 */
@Composable
internal fun TabSearchField(
    query: String,
    onQueryChange: (String) -> Unit,
    onSubmit: () -> Unit,
    onEscape: () -> Unit,
    onFocusChange: (Boolean) -> Unit,
    requester: FocusRequester,
    modifier: Modifier = Modifier,
) {
    val colors = MaterialTheme.colorScheme

    // Search field: a pill of control height. Every inset lives on this row so
    // the placeholder and caret share one left edge.
    Row(
        modifier = modifier
            .height(RemDimens.controlSize)
            .clip(CircleShape)
            .background(colors.surface)
            .border(1.dp, colors.outlineVariant, CircleShape)
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Outlined.Search,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = colors.onSurfaceVariant,
        )
        Spacer(Modifier.width(10.dp))
        // onFocusChanged also fires once with the initial state, so the caller hears false before
        // any real focus arrives; together with the dispose hook in TabSwitcher, the last report
        // on leaving is always false.
        BasicTextField(
            value = query,
            onValueChange = onQueryChange,
            modifier = Modifier
                .weight(1f)
                .focusRequester(requester)
                .onFocusChanged { focusState ->
                    onFocusChange(focusState.isFocused)
                }
                .testTag("switcher_search")
                .semantics {
                    contentDescription = "Search tabs"
                }
                .onPreviewKeyEvent { event ->
                    if (event.type == KeyEventType.KeyDown && event.key == Key.Escape) {
                        onEscape()
                        true
                    } else {
                        false
                    }
                },
            singleLine = true,
            textStyle = MaterialTheme.typography.bodyMedium.copy(color = colors.onSurface),
            cursorBrush = SolidColor(colors.primary),
            // The grid filters as you type; Enter (ImeAction.Go) opens the top hit.
            keyboardActions = KeyboardActions(onGo = { onSubmit() }),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // The placeholder shows only for a truly empty query, so a single space hides
                    // it. The inner field is drawn after it, keeping the caret on top at the same
                    // left edge.
                    if (query.isEmpty()) {
                        Text(
                            text = "Search tabs",
                            style = MaterialTheme.typography.bodyMedium,
                            color = colors.onSurfaceVariant,
                        )
                    }
                    inner()
                }
            },
        )
    }
}
