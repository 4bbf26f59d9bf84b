/*
 * Renders the browser's pane area: TiledBrowserGrid asks the layout tree for pane and divider
 * rectangles in dp for the space it has, puts a BrowserPane at each pane rect and a SplitDivider
 * over each divider. The fullscreen pane is stretched over the whole area, and the other panes
 * stay composed but hidden. A divider's pointer handling in detectDividerGestures reports a
 * running drag distance in pixels. The grid turns that distance into a new ratio for onResizeSplit
 * and ends the drag with onCommitSplit. While a tab drag is possible, the grid gives TabDragState
 * a hit test over the same geometry, and DropHighlight draws the target it reports. A held divider
 * sets the grid's cursor so the resize icon overrides the panes beneath it.
 */
package com.evratra.rembrowse.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.isTertiaryPressed
import androidx.compose.ui.input.pointer.changedToDown
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

import com.evratra.rembrowse.model.BrowserTab
import com.evratra.rembrowse.model.BrowserUiState
import com.evratra.rembrowse.model.DropZone
import com.evratra.rembrowse.model.PageRendering
import com.evratra.rembrowse.model.SplitOrientation
import com.evratra.rembrowse.ui.theme.RemDimens

import kotlin.math.abs
import kotlin.math.sign

/**
 * Lays out the panes of [uiState] at the places its layout tree gives them,
 * separated by draggable [SplitDivider]s.
 *
 * @param onResizeSplit            one drag step — the divider's path and its new ratio.
 * @param onCommitSplit            drag released.
 * @param onResetSplit             double-click or reset action — snap the given divider back to an even split.
 * @param contentFocusRequested    whether the active pane should take keyboard focus.
 * @param onContentFocusHandled    called once that focus request has been served.
 * @param paneOverlay              extra UI layered over each pane that is not hidden.
 */
@Composable
fun TiledBrowserGrid(
    uiState: BrowserUiState,
    framed: Boolean,
    onFocusPane: (Int) -> Unit,
    onResizeSplit: (path: String, ratio: Float) -> Unit,
    onCommitSplit: () -> Unit,
    onResetSplit: (path: String) -> Unit,
    onReloadPane: (Int) -> Unit,
    contentFocusRequested: Boolean,
    onContentFocusHandled: () -> Unit,
    onFocusWebContent: (String) -> Unit,
    internalPage: @Composable (BrowserTab, Modifier) -> Unit,
    paneViewport: @Composable (BrowserTab, Modifier) -> Unit,
    modifier: Modifier = Modifier,
    dragState: TabDragState? = null,
    paneOverlay: @Composable BoxScope.(BrowserTab) -> Unit = {},
) {
    // A fullscreen tab id counts only if that tab is one of the shown panes; any other id behaves
    // as no fullscreen at all.
    val split = uiState.isSplit
    val fullscreen = uiState.fullscreenTabId?.takeIf { it in uiState.paneTabIds }
    val fullscreened = fullscreen != null
    // The results are: not framed gives borders unless fullscreen; framed with one pane gives
    // none; framed and split gives borders unless fullscreen.
    val insideWindow = framed && split
    val bordered = !fullscreened && (!framed || insideWindow)

    // Set by a held divider, so the resize cursor stays while the pointer leaves it mid-drag.
    var cursor by remember { mutableStateOf<PointerIcon?>(null) }
    // There is never top padding; the start inset is added only when the grid is both bordered and
    // framed, while end and bottom follow bordered alone.
    BoxWithConstraints(
        modifier =
            modifier.fillMaxSize()
                .pointerHoverIcon(icon = cursor ?: PointerIcon.Default, overrideDescendants = cursor != null)
                .padding(
                    start = if (bordered && framed) 6.dp else 0.dp,
                    end = if (bordered) 6.dp else 0.dp,
                    bottom = if (bordered) 6.dp else 0.dp,
                ),
    ) {
        val density = LocalDensity.current
        val gap = RemDimens.paneGap
        // The geometry works in plain dp floats and is rebuilt only when the layout tree or the
        // available size changes, so panes, dividers and drop hit tests all share one computation.
        val geometry =
            remember(uiState.layout, maxWidth, maxHeight) {
                uiState.layout.geometry(maxWidth.value, maxHeight.value, gap.value)
            }
        // Where this grid sits in the root, so drag positions in root coordinates
        // can be mapped onto the geometry.
        var rootPosition by remember { mutableStateOf(Offset.Zero) }
        // This invisible box fills the area inside the padding, so the position it records is the
        // origin the geometry's rects are measured from.
        Box(
            modifier = Modifier.matchParentSize()
                .onGloballyPositioned { rootPosition = it.positionInRoot() },
        )

        // Split-view drop targets, registered only while a tab drag can happen.
        // The hit test uses the same geometry as the panes.
        if (dragState != null) {
            // The hit test maps a root pixel position into geometry dp; for example root x 500 px
            // with the grid at x 20 px and density 2 gives 240 dp. While a pane is fullscreen it
            // finds no target.
            val hitTest = { offset: Offset, tabId: String ->
                if (fullscreened) {
                    null
                } else {
                    geometry.dropTargetAt(
                        (offset.x - rootPosition.x) / density.density,
                        (offset.y - rootPosition.y) / density.density,
                        tabId,
                        gap.value,
                    )
                }
            }
            // The effect installs its lambda once per dragState, and that lambda reads through
            // this updated state, so it always sees the latest geometry, root position and
            // fullscreen flag without being reinstalled.
            val latestHitTest by rememberUpdatedState(hitTest)
            DisposableEffect(dragState) {
                dragState.hitTest = { offset, tabId -> latestHitTest(offset, tabId) }
                TiledBrowserGridDragDisposable(dragState)
            }
        }

        // Keying by tab id keeps each pane's remembered state, such as its focus requester, with
        // its tab when panes are reordered. The position in geometry.panes becomes the pane index
        // used for the tab lookup and for focus.
        geometry.panes.forEachIndexed { index, placement ->
            key(placement.tabId) {
                val focusedPane = placement.tabId == fullscreen
                val r = placement.rect
                // A hidden pane keeps its slot and index while another pane is fullscreen.
                val hidden = fullscreened && !focusedPane
                // The fullscreen pane ignores its rect and covers the whole area above its
                // siblings, which keep their own rects underneath.
                val paneMod = if (focusedPane) {
                    Modifier
                        .zIndex(1f)
                        .size(width = maxWidth, height = maxHeight)
                } else {
                    Modifier
                        .offset(x = r.left.dp, y = r.top.dp)
                        .size(width = r.width.dp, height = r.height.dp)
                }
                // The active-pane highlight is switched off while a pane is fullscreen, and
                // borders follow the grid-wide bordered flag.
                BrowserPane(
                    paneIndex = index,
                    uiState = uiState,
                    framed = bordered,
                    split = split && !fullscreened,
                    hidden = hidden,
                    onFocusPane = onFocusPane,
                    onReloadPane = onReloadPane,
                    contentFocusRequested = contentFocusRequested,
                    onContentFocusHandled = onContentFocusHandled,
                    onFocusWebContent = onFocusWebContent,
                    internalPage = internalPage,
                    paneViewport = paneViewport,
                    paneOverlay = paneOverlay,
                    modifier = paneMod,
                )
            }
        }

        // No dividers while a pane is fullscreen.
        if (fullscreen == null) {
            // Maps each split's path to its current ratio; a divider whose path is not found falls
            // back to an even 0.5.
            val currentRatios =
                remember(uiState.layout) {
                    uiState.layout.splits().associate { it.path to it.ratio }
                }
            geometry.dividers.forEach { placement ->
                key(placement.path, placement.orientation) {
                    val vertical = placement.orientation == SplitOrientation.ROW
                    val grab = DividerGrabMargin
                    // The divider's length along its split, in pixels, turns a drag distance into
                    // a ratio change; it is at least 1 so the division cannot be by zero. For
                    // example, 400 dp at density 2 gives 800 px, so an 80 px drag moves the ratio
                    // by 0.1.
                    val along = with(density) { placement.extent.dp.toPx() }.coerceAtLeast(1f)
                    val rect = placement.rect
                    // The snapshot in ratio is refreshed at each drag start because onDrag
                    // receives the total distance since the press, not a step. Adding it to the
                    // live layout ratio, which changes during the drag, would compound. For
                    // example, start 0.5, along 1000 px and a distance of 150 px give 0.65; no
                    // clamping is done here.
                    val layoutRatio = currentRatios[placement.path] ?: 0.5f
                    // The ratio the current drag started from.
                    val ratio = remember { floatArrayOf(layoutRatio) }
                    // The hit area covers the gap and reaches DividerGrabMargin into each neighbouring pane.
                    val dividerModifier = if (vertical) {
                        // A ROW split places panes side by side, so its divider is vertical and
                        // its hit area is widened by the grab margin on both sides, making it gap
                        // plus 12 dp wide.
                        Modifier
                            .offset(x = rect.left.dp - grab, y = rect.top.dp)
                            .size(width = gap + grab * 2, height = rect.height.dp)
                    } else {
                        Modifier
                            .offset(x = rect.left.dp, y = rect.top.dp - grab)
                            .size(width = rect.width.dp, height = gap + grab * 2)
                    }
                    // The lambdas capture this composition's layoutRatio and along, and
                    // SplitDivider keeps only the latest ones, so a drag always uses current
                    // values.
                    SplitDivider(
                        vertical = vertical,
                        onDragStart = { ratio[0] = layoutRatio },
                        onDrag = { delta -> onResizeSplit(placement.path, ratio[0] + delta / along) },
                        onDragEnd = onCommitSplit,
                        onReset = { onResetSplit(placement.path) },
                        onHeldChange = { icon -> cursor = icon },
                        modifier = dividerModifier,
                    )
                }
            }
        }

        // Drawn last and at z-index 2, the highlight sits above the panes, the dividers and a
        // fullscreen pane at z-index 1.
        if (dragState != null) DropHighlight(dragState)
    }
}

/**
 * How far a divider's hit area reaches past the pane gap into each neighbouring pane.
 */
private val DividerGrabMargin = 6.dp

@Composable
private fun DropHighlight(dragState: TabDragState) {
    // With no current drop target nothing is drawn; the highlight rect is in the same dp space as
    // the pane rects.
    val target = dragState.target ?: return
    val colorScheme = MaterialTheme.colorScheme
    val shape = RoundedCornerShape(RemDimens.paneRadius)
    // Every DropZone value has its own label, and the accessibility text numbers panes from 1, so
    // pane index 0 reads as pane 1.
    val label = when (target.zone) {
        DropZone.CENTER -> "Show here"
        DropZone.LEFT -> "Split left"
        DropZone.RIGHT -> "Split right"
        DropZone.TOP -> "Split above"
        DropZone.BOTTOM -> "Split below"
    }
    val highlight = target.highlight
    Box(
        modifier =
            Modifier
                .zIndex(2f)
                .offset(x = highlight.left.dp, y = highlight.top.dp)
                .size(width = highlight.width.dp, height = highlight.height.dp)
                .clip(shape)
                .background(colorScheme.primary.copy(alpha = 0.28f))
                .border(2.dp, colorScheme.primary, shape)
                .testTag("pane_drop_highlight")
                .semantics { contentDescription = "$label, pane ${target.paneIndex + 1}" },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            modifier = Modifier
                .clip(CircleShape)
                .background(colorScheme.primary)
                .padding(horizontal = 12.dp, vertical = 6.dp),
            color = colorScheme.onPrimary,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

@Composable
private fun BrowserPane(
    paneIndex: Int,
    uiState: BrowserUiState,
    framed: Boolean,
    split: Boolean,
    hidden: Boolean,
    onFocusPane: (Int) -> Unit,
    onReloadPane: (Int) -> Unit,
    contentFocusRequested: Boolean,
    onContentFocusHandled: () -> Unit,
    onFocusWebContent: (String) -> Unit,
    internalPage: @Composable (BrowserTab, Modifier) -> Unit,
    paneViewport: @Composable (BrowserTab, Modifier) -> Unit,
    paneOverlay: @Composable BoxScope.(BrowserTab) -> Unit,
    modifier: Modifier = Modifier,
) {
    // A pane index with no tab renders nothing.
    val tab = uiState.tabForPane(paneIndex) ?: return
    val colorScheme = MaterialTheme.colorScheme
    val isActive = uiState.activePaneIndex == paneIndex
    val shape = if (framed) RoundedCornerShape(RemDimens.paneRadius) else RoundedCornerShape(0.dp)
    // Only the active pane of a visible split gets the primary-colored, thicker border.
    val highlighted = split && isActive
    val borderColor by animateColorAsState(
        targetValue = if (highlighted) colorScheme.primary else colorScheme.outlineVariant,
        label = "paneBorder",
    )
    // The State holder itself is passed on, so the press handler reads the newest callback without
    // restarting pointer input.
    val latestOnFocusPane = rememberUpdatedState(onFocusPane)
    val paneFocus = remember { FocusRequester() }
    val showsWebContent = tab.isWebPage && !tab.crashed
    // Directly rendered content is not clipped; its corners are painted over instead.
    val direct = showsWebContent && uiState.settings.pageRendering == PageRendering.DIRECT

    // Hand keyboard focus to the active pane when the caller asks for it.
    LaunchedEffect(contentFocusRequested, isActive, hidden) {
        // The effect reruns whenever the request, the active pane or visibility changes, and
        // serves the request only on the active, visible pane. Focus errors are swallowed so the
        // request is still marked handled. Web content is told to focus before the handled
        // callback runs.
        if (contentFocusRequested && isActive && !hidden) {
            runCatching { paneFocus.requestFocus() }
            if (showsWebContent) onFocusWebContent(tab.id)
            onContentFocusHandled()
        }
    }

    // Order matters: clipping comes before the background so the background is rounded, and
    // focusRequester comes before focusable. A hidden pane refuses focus. Directly rendered
    // content skips the clip and, when framed, gets its corners painted over after the border.
    val paneModifier =
        modifier
            .then(if (!direct) Modifier.clip(shape) else Modifier)
            .background(colorScheme.surfaceContainerLowest)
            .focusRequester(paneFocus)
            .focusProperties { canFocus = !hidden }
            .focusable()
            .then(
                if (framed) Modifier.border(if (highlighted) 1.5.dp else 1.dp, borderColor, shape) else Modifier
            )
            .then(
                if (direct && framed) {
                    Modifier.cornersPaintedOver(RemDimens.paneRadius, colorScheme.background)
                } else {
                    Modifier
                }
            )
            .pointerInput(paneIndex, isActive, hidden) {
                // A press on an inactive, visible pane makes it the active one.
                if (!isActive && !hidden) {
                    // When the pane is active or hidden, this block installs nothing and returns;
                    // the keys restart it as those flags change.
                    awaitPointerEventScope { awaitPaneFocusPress(paneIndex, latestOnFocusPane) }
                }
            }
            .then(
                if (hidden) Modifier.clearAndSetSemantics { } else Modifier.testTag("browser_pane_$paneIndex")
            )

    // Hidden panes are stripped from the semantics tree and lose their test tag, so tests and
    // accessibility see only visible panes.
    Box(modifier = paneModifier) {
        // The branches are checked in order, so a new-tab or internal page wins over the crashed
        // state. Other hidden panes still compose their viewport.
        when {
            tab.isNewTabPage -> NewTabPage(Modifier.fillMaxSize())
            tab.isInternalPage -> internalPage(tab, Modifier.fillMaxSize())
            tab.crashed -> CrashedPane(onReload = { onReloadPane(paneIndex) }, modifier = Modifier.fillMaxSize())
            // A hidden, directly rendered pane shows no viewport.
            hidden && direct -> Unit
            else -> paneViewport(tab, Modifier.fillMaxSize())
        }
        if (tab.isLoading && tab.isWebPage) {
            // Progress is clamped to 5–100 percent before scaling, so 0 shows a 5 percent sliver
            // and anything above 100 shows a full bar.
            LinearProgressIndicator(
                progress = { tab.progress.coerceIn(5, 100) / 100f },
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    .height(2.dp),
                color = colorScheme.primary,
                trackColor = Color.Transparent,
            )
        }
        // Overlays are added only for visible panes.
        if (!hidden) paneOverlay(tab)
    }
}

/**
 * Paints [color] over everything outside a rounded rect of [radius], rounding the
 * corners without clipping the content.
 */
private fun Modifier.cornersPaintedOver(radius: Dp, color: Color): Modifier =
    drawWithCache {
        // With even-odd filling, the area inside both the full rect and the rounded rect cancels
        // out, leaving only the four corner slivers. They are drawn after the content so they
        // cover it. The path is rebuilt only when the cached draw is recreated, for example on a
        // size change.
        val rect = Rect(Offset.Zero, size)
        val path = Path()
        path.fillType = PathFillType.EvenOdd
        path.addRect(rect)
        path.addRoundRect(RoundRect(rect, CornerRadius(radius.toPx())))
        onDrawWithContent {
            drawContent()
            drawPath(path, color)
        }
    }

@Composable
private fun CrashedPane(onReload: () -> Unit, modifier: Modifier = Modifier) {
    // A centered column with a warning icon, two lines of text and a Reload button that calls
    // onReload.
    val colorScheme = MaterialTheme.colorScheme
    Column(
        modifier = modifier.padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            Icons.Outlined.ErrorOutline,
            contentDescription = null,
            modifier = Modifier.size(32.dp),
            tint = colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(12.dp))
        Text(
            "This tab stopped working",
            color = colorScheme.onSurface,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            "Reload to pick up where you left off.",
            color = colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(16.dp))
        Button(onClick = onReload) {
            Text("Reload")
        }
    }
}

/**
 * The hit area between two panes, with its handle centered in it. Dragging resizes
 * the split, double-clicking resets it.
 */
@Composable
private fun SplitDivider(
    vertical: Boolean,
    onDragStart: () -> Unit,
    onDrag: (Float) -> Unit,
    onDragEnd: () -> Unit,
    onReset: () -> Unit,
    onHeldChange: (PointerIcon?) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colorScheme = MaterialTheme.colorScheme
    var hovered by remember { mutableStateOf(false) }
    // The held flag is kept as a State object so the same holder can be handed to
    // SplitDividerDisposable while this composable reads and writes it.
    val heldState = remember { mutableStateOf(false) }
    var held by heldState
    val pointerActive = hovered || held
    val latestOnDragStart by rememberUpdatedState(onDragStart)
    val latestOnDrag by rememberUpdatedState(onDrag)
    val latestOnDragEnd by rememberUpdatedState(onDragEnd)
    val latestOnReset by rememberUpdatedState(onReset)
    // The updated-state holder is passed on whole as well, so disposal can reach the newest
    // onHeldChange.
    val latestOnHeldChangeState = rememberUpdatedState(onHeldChange)
    val latestOnHeldChange by latestOnHeldChangeState
    val handleColor by animateColorAsState(
        targetValue = if (pointerActive) colorScheme.primary else colorScheme.outlineVariant,
        label = "dividerHandle",
    )
    // A vertical divider moves sideways, so it gets the platform's horizontal double-arrow icon,
    // and a horizontal divider gets the vertical one.
    val cursor = remember(vertical) {
        PointerIcon(
            if (vertical) {
                android.view.PointerIcon.TYPE_HORIZONTAL_DOUBLE_ARROW
            } else {
                android.view.PointerIcon.TYPE_VERTICAL_DOUBLE_ARROW
            }
        )
    }
    // Tells the surrounding chrome whether this divider is hovered or held.
    val cursorClaim = LocalChromePointerIconClaim.current
    // This identity object marks this divider's claims on the shared chrome cursor claim.
    val cursorOwner = remember { Any() }
    // The one-slot array holds the divider's latest coordinates without causing recomposition; the
    // gesture code reads it to map positions to root space.
    val rootCoordinates = remember { arrayOfNulls<LayoutCoordinates>(1) }
    // The effect is keyed on the claim object, so a new claim gets a fresh effect built from this
    // divider's owner, held state and callback.
    DisposableEffect(cursorClaim) {
        SplitDividerDisposable(cursorClaim, cursorOwner, heldState, latestOnHeldChangeState)
    }
    val dividerInput =
        modifier
            .onPlaced { rootCoordinates[0] = it }
            .pointerHoverIcon(cursor)
            .semantics {
                contentDescription = "Pane divider. Drag to resize"
                // Accessibility can reset the split through a click action labelled as an even
                // split; it reports the action as handled.
                onClick("Reset to an even split") { latestOnReset(); true }
            }
            .pointerInput(vertical, cursorClaim) {
                // Positions are mapped to root space because the divider itself moves while it is
                // dragged. Distances measured against its own moving origin would drift. If the
                // coordinates are unset or detached, the local position is used.
                detectDividerGestures(
                    vertical = vertical,
                    positionInRoot = { position ->
                        rootCoordinates[0]
                            ?.takeIf { it.isAttached }
                            ?.localToRoot(position)
                            ?: position
                    },
                    onPointerOver = { pointerHovered, pointerHeld ->
                        cursorClaim.set(cursorOwner, pointerHovered || pointerHeld)
                        hovered = pointerHovered
                        if (pointerHeld != held) {
                            held = pointerHeld
                            latestOnHeldChange(if (pointerHeld) cursor else null)
                        }
                    },
                    onDragStart = { latestOnDragStart() },
                    onDrag = { delta -> latestOnDrag(delta) },
                    onDragEnd = { latestOnDragEnd() },
                    onDoubleClick = { latestOnReset() },
                )
            }
    Box(
        modifier = dividerInput.testTag(if (vertical) "split_divider_vertical" else "split_divider_horizontal"),
        contentAlignment = Alignment.Center,
    ) {
        // The handle grows thicker and takes the primary color while the divider is hovered or
        // held.
        DividerHandle(vertical = vertical, color = handleColor, thick = pointerActive)
    }
}

@Composable
private fun DividerHandle(vertical: Boolean, color: Color, thick: Boolean) {
    val colorScheme = MaterialTheme.colorScheme
    val dot = colorScheme.onPrimaryContainer
    val weight = if (thick) 14.dp else 12.dp
    val length = 44.dp
    val shape = CircleShape
    // requiredSize keeps the handle at its own size even when the divider's hit area is smaller
    // across.
    Canvas(
        modifier =
            Modifier
                .requiredSize(width = if (vertical) weight else length, height = if (vertical) length else weight)
                .clip(shape)
                .background(colorScheme.primaryContainer)
                .border(1.dp, color, shape),
    ) {
        // Three pairs of dots laid along the handle.
        val r = 1.25.dp.toPx()
        // Three positions along the handle, at -6, 0 and +6 dp from its center, each get two dots
        // 2.5 dp either side of the center line, six dots in all.
        val pitch = 6.dp.toPx()
        val inset = 2.5.dp.toPx()
        for (k in -1..1) {
            for (s in listOf(-1f, 1f)) {
                val c =
                    if (vertical) {
                        Offset(size.width / 2 + s * inset, size.height / 2 + k * pitch)
                    } else {
                        Offset(size.width / 2 + k * pitch, size.height / 2 + s * inset)
                    }
                drawCircle(dot, radius = r, center = c)
            }
        }
    }
}

/**
 * Hover, drag and double-click handling for a divider. [onPointerOver] gets
 * (hovered, held) as they change; both are reported false when handling stops.
 */
private suspend fun PointerInputScope.detectDividerGestures(
    vertical: Boolean,
    positionInRoot: (Offset) -> Offset,
    onPointerOver: (hovered: Boolean, held: Boolean) -> Unit,
    onDragStart: () -> Unit,
    onDrag: (Float) -> Unit,
    onDragEnd: () -> Unit,
    onDoubleClick: () -> Unit,
) {
    // The full touch slop decides whether a press still counts as a click. The drag threshold is
    // derived from it separately below.
    val clickSlop = viewConfiguration.touchSlop
    val doubleClickMillis = viewConfiguration.doubleTapTimeoutMillis
    var hovered = false

    // Only Enter and Exit change the hover flag; other event types keep its last value.
    fun noteHover(event: PointerEvent) {
        when (event.type) {
            PointerEventType.Enter -> hovered = true
            PointerEventType.Exit -> hovered = false
        }
    }

    // The outer finally runs when the pointer handler is cancelled, for example when its keys
    // change or the divider leaves composition, so the caller ends up with neither hover nor held.
    try {
        awaitPointerEventScope {
            // Release time of the last click, for double-click detection.
            var lastReleaseAt: Long? = null
            while (true) {
                val event = awaitPointerEvent()
                noteHover(event)
                onPointerOver(hovered, false)
                // Events without a new press only refresh hover.
                val down = event.changes.firstOrNull { it.changedToDown() } ?: continue
                val isMouse = down.type == PointerType.Mouse
                // A press is taken when the primary button is pressed. Otherwise it is taken only
                // from a non-mouse pointer with no secondary or tertiary button pressed.
                if (!event.buttons.isPrimaryPressed && (isMouse || event.buttons.hasOtherThanPrimary())) continue
                down.consume()
                onPointerOver(hovered, true)
                // Decided at press time: a previous clean click released within the timeout. For
                // example, a release at 1000 ms and a press at 1250 ms with a 300 ms timeout
                // qualify. The double click fires only if this press also ends as a clean click.
                val isDoubleClick = lastReleaseAt?.let { down.uptimeMillis - it <= doubleClickMillis } ?: false
                var dragSlop = clickSlop
                // A mouse starts dragging almost at once.
                if (isMouse) dragSlop *= 1f / 144f
                // For a mouse, the drag threshold is the touch slop divided by 144; for example,
                // 18 px becomes 0.125 px. Positions are compared with this root-space start point.
                val start = positionInRoot(down.position)
                var dragging = false
                var moved = false
                var dragOrigin = 0f
                try {
                    while (true) {
                        val next = awaitPointerEvent()
                        noteHover(next)
                        // If the pressed pointer disappears from the event, the press is abandoned
                        // without a release, and no double click can follow from it.
                        val change = next.changes.firstOrNull { it.id == down.id }
                        if (change == null) {
                            lastReleaseAt = null
                            break
                        }
                        val offset = positionInRoot(change.position) - start
                        val along = if (vertical) offset.x else offset.y
                        // Movement beyond the full click slop in any direction disqualifies the
                        // press as a click, even when no drag along the axis was started.
                        if (offset.getDistance() > clickSlop) moved = true
                        if (!dragging && abs(along) > dragSlop) {
                            dragging = true
                            // The origin is placed at the threshold in the drag's direction so the
                            // first reported distance starts near zero. For example, with an 18 px
                            // slop and 20 px along the axis, the first onDrag gets 2 px. Later
                            // values stay measured from this origin.
                            dragOrigin = sign(along) * dragSlop
                            onDragStart()
                        }
                        // onDrag receives the total distance along the axis since the drag
                        // started, not the step since the last event.
                        if (dragging) onDrag(along - dragOrigin)
                        if (change.pressed) {
                            change.consume()
                            continue
                        }
                        // A release counts as a clean click only if nothing else consumed it and
                        // the pointer did not move; otherwise the click chain is broken.
                        lastReleaseAt = if (!change.isConsumed && !moved) change.uptimeMillis else null
                        change.consume()
                        break
                    }
                } finally {
                    // This runs on release, on a lost pointer and on cancellation, so held is
                    // always cleared, and a started drag always gets its onDragEnd.
                    onPointerOver(hovered, false)
                    if (dragging) onDragEnd()
                }
                // After a double click the chain is cleared, so a third quick click starts a new
                // pair instead of firing again.
                if (lastReleaseAt != null && isDoubleClick) {
                    onDoubleClick()
                    lastReleaseAt = null
                }
            }
        }
    } finally {
        onPointerOver(false, false)
    }
}

/**
 * True when the secondary or tertiary button is pressed, whatever the state of the primary button.
 */
fun PointerButtons.hasOtherThanPrimary(): Boolean = isSecondaryPressed || isTertiaryPressed
