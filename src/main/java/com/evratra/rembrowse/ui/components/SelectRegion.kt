package com.evratra.rembrowse.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.changedToDown
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.unit.Density
import com.evratra.rembrowse.model.CaptureGeometry
import com.evratra.rembrowse.model.PxRect

/**
 * The capture overlay's pointer loop.
 *
 * Without a press, the region under the pointer is shown as [hovered]. A primary press starts a
 * session: dragging past the threshold draws [selection], and releasing takes either the drawn
 * selection (if big enough) or the region under the press. Any non-primary button calls [cancel].
 */
internal suspend fun AwaitPointerEventScope.selectRegion(
    frame: OverlayFrame,
    state: ScreenCaptureState,
    cancel: () -> Unit,
    touchSlop: Float,
    density: Density,
    take: (PxRect?) -> Unit,
    hovered: MutableState<PxRect?>,
    selection: MutableState<PxRect?>,
) {
    while (true) {
        val event = awaitPointerEvent()
        val first = event.changes.firstOrNull() ?: continue
        // Shifts the overlay-local position by the frame origin, into the space of the region
        // bounds and frame.window.
        val x = first.position.x + frame.originX
        val y = first.position.y + frame.originY

        if (event.type == PointerEventType.Exit) {
            hovered.value = null
            continue
        }
        // Only a down transition starts a session. Any other event just refreshes the hover
        // outline.
        if (!first.changedToDown()) {
            if (!first.pressed) { // hover, not a drag in progress
                val region = CaptureGeometry.regionAt(x, y, state.regions())
                hovered.value = region?.bounds?.intersect(frame.window)
            }
            continue
        }

        // A press already consumed by another handler does not start a session.
        if (first.isConsumed) continue
        val isMouse = first.type == PointerType.Mouse
        // A secondary or middle button cancels the whole capture, not just this press.
        if (event.buttons.hasOtherThanPrimary()) {
            first.consume()
            cancel()
            continue
        }
        // Touch reports no buttons, so only a mouse down needs the primary button.
        if (isMouse && !event.buttons.isPrimaryPressed) continue

        first.consume()
        val threshold = CaptureGeometry.dragThresholdPx(
            isMouse,
            touchSlop,
            density.density,
        )
        var drawing = false
        var released = false
        var cancelled = false
        val pointerId = first.id
        while (true) {
            val drag = awaitPointerEvent()
            // If the tracked pointer is gone, the session ends as neither released nor cancelled,
            // so nothing is taken.
            val mine = drag.changes.firstOrNull { it.id == pointerId } ?: break
            if (drag.buttons.hasOtherThanPrimary()) {
                mine.consume()
                cancelled = true
                break
            }
            val mx = mine.position.x + frame.originX
            val my = mine.position.y + frame.originY

            // Measured from the press point (x, y). Once it crosses the threshold, drawing stays
            // on for the rest of the session.
            if (!drawing && CaptureGeometry.isDrag(x, y, mx, my, threshold)) {
                drawing = true
                hovered.value = null
            }
            if (drawing) {
                selection.value = CaptureGeometry.selection(x, y, mx, my, frame.window)
            }
            // Every event of the session is consumed, so the page never sees the drag.
            mine.consume()
            if (!mine.pressed) {
                released = true
                break
            }
        }

        // Read before clearing, so the drawn rectangle disappears whatever the outcome.
        val chosen = selection.value
        selection.value = null
        if (cancelled) {
            cancel()
        } else if (released) {
            if (!drawing) {
                // A click without a drag captures the region under the press.
                take(CaptureGeometry.clickTarget(x, y, state.regions(), frame.window))
            } else if (chosen != null && CaptureGeometry.isBigEnough(chosen, density.density)) {
                take(chosen)
            }
        }
    }
}
