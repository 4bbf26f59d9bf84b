/*
 * Draws a find-in-page bar at the top end of a host Box and links it to a FindInPageActions
 * callback set. FindInPageOverlay shows the bar only for the tab that owns the current
 * FindInPageState. It keeps the last shown state so the exit animation still has content.
 * FindInPageBar keeps its own text field per tab and passes every edit on through onQueryChange.
 * It builds the match label from the FindResult and sends keys and buttons to next, previous,
 * match-case and close. Each rise in focusRequests selects the query and moves focus to the field
 * after one frame.
 */
package com.evratra.rembrowse.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

import com.evratra.rembrowse.engine.FindResult
import com.evratra.rembrowse.model.FindInPageState

val FindBarInset = 10.dp
val FindBarMaxWidth = 420.dp
val FindBarHeight = 44.dp

/**
 * The found flag is checked first, so an unfound result shows "No results" whatever its counts. A
 * negative total is shown as a capped count: current 3 with total -1 gives "3/1000+", while
 * current 2 with total 7 gives "2/7".
 */
fun findCountText(result: FindResult): String =
    when {
        !result.found -> "No results"
        result.total < 0 -> "${result.current}/1000+"
        else -> "${result.current}/${result.total}"
    }

/**
 * This is a BoxScope extension so it can align itself to the top end corner of the caller's Box.
 */
@Composable
fun BoxScope.FindInPageOverlay(
    tabId: String,
    state: FindInPageState?,
    actions: FindInPageActions,
) {
    // A null state, or a state whose tabId belongs to another tab, gives false. The bar is then
    // hidden on every tab except the one that owns the find session.
    val visible = state?.tabId == tabId
    // This holds the last state seen while visible. It is not cleared when hidden, so the exit
    // animation keeps showing the old content instead of going blank.
    var renderedState by remember { mutableStateOf<FindInPageState?>(null) }
    if (visible) renderedState = state

    // Entry slides down from a full height above and fades in over 180ms. Exit slides only half
    // the height upward over 160ms and fades out sooner, at 120ms.
    AnimatedVisibility(
        visible = visible,
        modifier = Modifier.align(Alignment.TopEnd).padding(FindBarInset),
        enter = slideInVertically(tween(220, easing = FastOutSlowInEasing)) { -it } +
            fadeIn(tween(180)),
        exit = slideOutVertically(tween(160, easing = FastOutSlowInEasing)) { -(it / 2) } +
            fadeOut(tween(120)),
    ) {
        // This is null only before the bar has first been shown, and then nothing is drawn inside.
        renderedState?.let { FindInPageBar(state = it, actions = actions) }
    }
}

@Composable
fun FindInPageBar(
    state: FindInPageState,
    actions: FindInPageActions,
    modifier: Modifier = Modifier,
) {
    val scheme = MaterialTheme.colorScheme
    val result = state.result
    // A no-match state needs a non-empty query and a result that arrived with found false. An
    // empty query, or a search still waiting for its result, keeps the normal colours.
    val noMatch = state.query.isNotEmpty() && result != null && !result.found
    // A missing result counts as no match, so the arrow buttons stay disabled until a found result
    // arrives.
    val hasMatch = result?.found == true
    val borderColor by animateColorAsState(
        targetValue = if (noMatch) scheme.error.copy(alpha = 0.60f) else scheme.outlineVariant,
        animationSpec = tween(180),
        label = "findOutline",
    )
    val statusColor by animateColorAsState(
        targetValue = if (noMatch) scheme.error else scheme.onSurfaceVariant,
        animationSpec = tween(180),
        label = "findCount",
    )

    // The label is keyed by tab, so switching tabs resets it to empty. With a non-empty query and
    // a null result, the old label is kept, so the count does not blank out while a new search is
    // pending.
    var displayCount by remember(state.tabId) { mutableStateOf("") }
    if (state.query.isEmpty()) {
        displayCount = ""
    } else {
        result?.let { displayCount = findCountText(it) }
    }

    // Bound to the tab; seeded from state.query with the cursor at the end.
    var field by remember(state.tabId) {
        // The only key is tabId, so later changes to state.query from outside do not reset the
        // field. The field stays the source of the text while the tab is the same.
        mutableStateOf(TextFieldValue(state.query, TextRange(state.query.length)))
    }
    val focusRequester = remember { FocusRequester() }

    // Focus + select the field when a (re)open is requested.
    LaunchedEffect(state.focusRequests) {
        // The effect restarts each time the counter changes. A value of zero or below skips the
        // selection and focus request, so first composition with no request leaves focus alone.
        if (state.focusRequests <= 0) return@LaunchedEffect
        // Selecting the whole query, such as 0..3 for "foo", means the next key typed replaces the
        // old search.
        field = field.copy(selection = TextRange(0, field.text.length))
        // Wait a frame, then request focus. runCatching keeps a not-yet-realised
        // field from throwing.
        withFrameNanos { }
        runCatching { focusRequester.requestFocus() }
    }

    // The width is capped at FindBarMaxWidth before fillMaxWidth, so the bar fills the space it
    // gets up to 420dp and no wider.
    Surface(
        modifier = modifier
            .widthIn(max = FindBarMaxWidth)
            .fillMaxWidth()
            .testTag("find_bar"),
        shape = CircleShape,
        color = scheme.surfaceContainerHigh,
        contentColor = scheme.onSurface,
        shadowElevation = 6.dp,
        border = BorderStroke(1.dp, borderColor),
    ) {
        Row(
            modifier = Modifier
                .height(FindBarHeight)
                .padding(start = 14.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Outlined.Search,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = scheme.onSurfaceVariant,
            )
            Spacer(Modifier.width(10.dp))
            // The IME Search action calls onNext, matching Enter from a hardware keyboard. Every
            // change, including a change to the selection alone, also calls onQueryChange with the
            // current text.
            BasicTextField(
                value = field,
                onValueChange = { tfv ->
                    field = tfv
                    // Forward the ORIGINAL text unchanged (no trim / collapse).
                    actions.onQueryChange(tfv.text)
                },
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(focusRequester)
                    .onPreviewKeyEvent { event ->
                        // Enter / Shift+Enter step through matches on key-down; Escape
                        // (key-down) and Back (key-up) close the bar. Handled keys are
                        // consumed.
                        when (event.key) {
                            // Key-down and key-up are both consumed, but only key-down acts. One
                            // press therefore moves one match, and Shift moves to the previous
                            // match instead.
                            Key.Enter, Key.NumPadEnter -> {
                                if (event.type == KeyEventType.KeyDown) {
                                    if (event.isShiftPressed) actions.onPrevious() else actions.onNext()
                                }
                                true
                            }
                            Key.Escape -> {
                                if (event.type == KeyEventType.KeyDown) actions.onClose()
                                true
                            }
                            Key.Back -> {
                                if (event.type == KeyEventType.KeyUp) actions.onClose()
                                true
                            }
                            else -> false
                        }
                    }
                    .semantics { contentDescription = "Find in page" }
                    .testTag("find_input"),
                singleLine = true,
                textStyle = MaterialTheme.typography.bodyMedium.copy(color = scheme.onSurface),
                keyboardOptions = KeyboardOptions(
                    imeAction = ImeAction.Search,
                ),
                keyboardActions = KeyboardActions(onSearch = { actions.onNext() }),
                cursorBrush = SolidColor(scheme.primary),
                decorationBox = { inner ->
                    Box(contentAlignment = Alignment.CenterStart) {
                        // The hint is drawn in the same Box under the inner field only while the
                        // text is empty. It disappears at the first character.
                        if (field.text.isEmpty()) {
                            Text(
                                text = "Find in page",
                                color = scheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                        inner()
                    }
                },
            )
            // Match counter. Always composed; empty until a query exists. Tabular
            // numerals keep the digits fixed-width.
            Text(
                text = displayCount,
                modifier = Modifier
                    .animateContentSize(tween(160))
                    .padding(horizontal = if (displayCount.isEmpty()) 0.dp else 8.dp)
                    .semantics { liveRegion = LiveRegionMode.Polite }
                    .testTag("find_status"),
                style = MaterialTheme.typography.labelMedium.copy(
                    fontFeatureSettings = "tnum",
                ),
                color = statusColor,
                maxLines = 1,
            )
            // The fixed 20dp height keeps the divider shorter than the 44dp bar, so it does not
            // run edge to edge.
            VerticalDivider(
                modifier = Modifier
                    .height(20.dp)
                    .padding(horizontal = 2.dp),
                color = scheme.outlineVariant,
            )
            // Like Next, this is disabled whenever hasMatch is false, which includes a search
            // still in progress and a query with no matches.
            RemIconButton(
                icon = Icons.Outlined.KeyboardArrowUp,
                contentDescription = "Previous match (Shift+Enter)",
                onClick = actions.onPrevious,
                modifier = Modifier.testTag("find_previous"),
                enabled = hasMatch,
                size = 32.dp,
            )
            RemIconButton(
                icon = Icons.Outlined.KeyboardArrowDown,
                contentDescription = "Next match (Enter)",
                onClick = actions.onNext,
                modifier = Modifier.testTag("find_next"),
                enabled = hasMatch,
                size = 32.dp,
            )
            // The toggle only reports the wanted value. It shows whatever state.matchCase holds,
            // so the caller must update state for the switch to change.
            MatchCaseToggle(
                matchCase = state.matchCase,
                onChange = actions.onMatchCaseChange,
            )
            // Close has no enabled condition, so the bar can always be closed, even with no query
            // or no match.
            RemIconButton(
                icon = Icons.Outlined.Close,
                contentDescription = "Close (Esc)",
                onClick = actions.onClose,
                modifier = Modifier.testTag("find_close"),
                size = 32.dp,
                iconSize = 18.dp,
            )
        }
    }
}

/**
 * Compact 32dp toggle labeled "Aa". Always composed; animates its fill / label tone
 * between off (surfaceContainerHigh + onSurfaceVariant) and on
 * (primaryContainer + onPrimaryContainer).
 */
@Composable
private fun MatchCaseToggle(
    matchCase: Boolean,
    onChange: (Boolean) -> Unit,
) {
    // Both colours go from matchCase to animateColorAsState, so a switch fades over 160ms instead
    // of jumping.
    val scheme = MaterialTheme.colorScheme
    val container by animateColorAsState(
        targetValue = if (matchCase) scheme.primaryContainer else scheme.surfaceContainerHigh,
        animationSpec = tween(160),
        label = "matchCaseBackground",
    )
    val content by animateColorAsState(
        targetValue = if (matchCase) scheme.onPrimaryContainer else scheme.onSurfaceVariant,
        animationSpec = tween(160),
        label = "matchCaseContent",
    )
    // The minimum interactive size is applied before size(32.dp), so it can give a larger touch
    // area around the 32dp box. Clipping, fill and toggling then apply to the 32dp box. toggleable
    // reports the inverse of matchCase on each click.
    Box(
        modifier = Modifier
            .minimumInteractiveComponentSize()
            .size(32.dp)
            .clip(MaterialTheme.shapes.medium)
            .background(container)
            .toggleable(
                value = matchCase,
                role = Role.Switch,
                onValueChange = onChange,
            )
            .semantics { contentDescription = "Match case" }
            .testTag("find_match_case"),
        contentAlignment = Alignment.Center,
    ) {
        // The label is a fixed string, and only its colour shows whether match case is on or off.
        Text(
            text = "Aa",
            style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.SemiBold),
            color = content,
        )
    }
}
