/*
 * Lets a tab be dragged by long press and draws a floating copy of it that follows the finger. The
 * modifier keeps the element's layout coordinates and runs the gesture once for each pointer
 * sequence. The gesture reports the start, every move and the end to a TabDragState that it shares
 * with the ghost. Positions are passed to that state in root coordinates, and the ghost turns them
 * back into its own container's space. A finished drag calls the drop handler instead of cancel,
 * so this code does not clear the state after a drop.
 */
package com.evratra.rembrowse.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitLongPressOrCancellation
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.evratra.rembrowse.model.BrowserTab
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.roundToInt

/**
 * Floating preview shown while a tab is being dragged.
 */
@Composable
fun BoxScope.TabDragGhost(
    dragState: TabDragState,
    tabs: List<BrowserTab>
) {
    // The ghost only draws while a drag is active and the dragged tab is still in the list, so
    // closing the tab mid-drag hides it.
    val draggedTabId = dragState.draggedTabId ?: return
    val draggedTab = tabs.firstOrNull { it.id == draggedTabId } ?: return
    val colorScheme = MaterialTheme.colorScheme
    val shape = MaterialTheme.shapes.medium
    // Starts at zero, so until the first layout pass the ghost is placed as if the container sat
    // at the root origin.
    var containerOrigin by remember { mutableStateOf(Offset.Zero) }
    val ghostOffset = 14.dp

    Box(
        modifier = Modifier
            .matchParentSize()
            .onGloballyPositioned { containerOrigin = it.positionInRoot() }
            // Visual feedback must not enter the accessibility tree.
            .clearAndSetSemantics { },
        contentAlignment = Alignment.TopStart
    ) {
        Row(
            modifier = Modifier
                .offset {
                    // Reading state inside the offset lambda moves the ghost at placement time
                    // without recomposing. Example: position (300, 200), container origin (0,
                    // 100), 14dp at density 2 gives 28px, so the offset is (328, 128).
                    val ghostOffsetPx = ghostOffset.roundToPx()
                    IntOffset(
                        x = (dragState.position.x - containerOrigin.x).roundToInt() + ghostOffsetPx,
                        y = (dragState.position.y - containerOrigin.y).roundToInt() + ghostOffsetPx
                    )
                }
                .shadow(elevation = 6.dp, shape = shape)
                .clip(shape)
                .background(colorScheme.surface)
                .border(width = 1.dp, color = colorScheme.primary, shape = shape)
                .padding(horizontal = 10.dp, vertical = 6.dp)
                .testTag("tab_drag_ghost"),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            SiteIcon(
                url = draggedTab.url,
                title = draggedTab.displayTitle,
                isNewTabPage = draggedTab.isNewTabPage
            )
            Text(
                text = draggedTab.displayTitle,
                modifier = Modifier.widthIn(max = 180.dp),
                color = colorScheme.onSurface,
                style = MaterialTheme.typography.labelLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * Makes this element the source of a tab drag gesture for the given tab.
 */
fun Modifier.tabDragSource(
    tabId: String,
    dragState: TabDragState,
    onDragStart: () -> Unit,
    onDrop: (Offset) -> Unit
): Modifier = composed {
    // Updated on every layout pass and read only when a long press fires, so the gesture uses the
    // latest coordinates.
    val coordinatesState = remember { mutableStateOf<LayoutCoordinates?>(null) }
    // The pointerInput block is keyed only on tabId and dragState, so these holders let it call
    // fresh callbacks without restarting a gesture in progress.
    val latestOnDragStart = rememberUpdatedState(onDragStart)
    val latestOnDrop = rememberUpdatedState(onDrop)

    onGloballyPositioned { coordinatesState.value = it }
        .pointerInput(tabId, dragState) {
            awaitEachGesture {
                tabDragGesture(
                    dragState = dragState,
                    tabId = tabId,
                    coordinatesState = coordinatesState,
                    latestOnDrop = latestOnDrop,
                    latestOnDragStart = latestOnDragStart
                )
            }
        }
}

/**
 * One drag gesture of [tabDragSource]: a long press starts the drag at the press (in root
 * coordinates), each move updates [dragState], and the release hands the last position to the
 * drop handler. A cancelled drag, or an element not laid out yet, ends the drag without a drop.
 */
private suspend fun AwaitPointerEventScope.tabDragGesture(
    dragState: TabDragState,
    tabId: String,
    coordinatesState: State<LayoutCoordinates?>,
    latestOnDrop: State<(Offset) -> Unit>,
    latestOnDragStart: State<() -> Unit>,
) {
    // Accepts a down that is already consumed, for example by a clickable child, so the long press
    // can still start a drag.
    val down = awaitFirstDown(requireUnconsumed = false)
    // A null result means the pointer was lifted or cancelled before the timeout, and then no drag
    // begins.
    val longPress = awaitLongPressOrCancellation(down.id) ?: return
    // If the element is not laid out yet, the gesture ends before onDragStart, so callers never
    // see a start without an end.
    val coordinates = coordinatesState.value ?: return
    latestOnDragStart.value()
    var position = coordinates.localToRoot(longPress.position)
    dragState.start(tabId, position)
    val completed = try {
        // drag returns true when the pointer is lifted and false when the stream is consumed
        // elsewhere or cancelled.
        drag(longPress.id) { change ->
            change.consume()
            position = coordinates.localToRoot(change.position)
            dragState.moveTo(position)
        }
    } catch (e: CancellationException) {
        // Coroutine cancellation, as when the keys change or the element leaves composition, must
        // still clear the drag. Rethrowing keeps the cancellation moving up.
        dragState.cancel()
        throw e
    }
    // position holds the last move, or the long-press point if the finger never moved.
    if (completed) latestOnDrop.value(position) else dragState.cancel()
}
