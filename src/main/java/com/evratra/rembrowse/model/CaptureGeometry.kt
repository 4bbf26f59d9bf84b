/*
 * Screen-independent pixel math for a drag-or-tap capture selection. A press becomes a drag once
 * it passes the threshold, and the drag then becomes a rectangle clamped to the bounds. A tap
 * instead picks the topmost region under the finger, or the focused region by key, cut to the
 * window. The remaining functions size-check the result and place and word its size label, all
 * with plain values and no shared state.
 */
package com.evratra.rembrowse.model

import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Pure Android-free geometry for screenshot-style capture selection.
 */
object CaptureGeometry {
    fun dpToPx(value: Float, density: Float): Float = value * density

    /**
     * With click slop the threshold is a fixed 4 dp, for example 10 px at density 2.5; otherwise
     * the platform touch slop is used as given.
     */
    fun dragThresholdPx(
        useClickSlop: Boolean,
        touchSlopPx: Float,
        density: Float,
    ): Float = if (useClickSlop) dpToPx(4f, density) else touchSlopPx

    fun isDrag(
        startX: Float,
        startY: Float,
        currentX: Float,
        currentY: Float,
        thresholdPx: Float,
    ): Boolean {
        val dx = currentX - startX
        val dy = currentY - startY
        // Distance is compared strictly, so a move of dx 3, dy 4 (5 px) against a 5 px threshold
        // still counts as a tap.
        return hypot(dx, dy) > thresholdPx
    }

    /**
     * Min/max keeps the rectangle ordered for any drag direction, and each edge is clamped
     * separately: start (50,80), current (20,30), bounds 0..40 wide gives left 20, right 40.
     */
    fun selection(
        startX: Float,
        startY: Float,
        currentX: Float,
        currentY: Float,
        bounds: PxRect,
    ): PxRect = PxRect(
        left = min(startX, currentX).roundToInt().coerceIn(bounds.left, bounds.right),
        top = min(startY, currentY).roundToInt().coerceIn(bounds.top, bounds.bottom),
        right = max(startX, currentX).roundToInt().coerceIn(bounds.left, bounds.right),
        bottom = max(startY, currentY).roundToInt().coerceIn(bounds.top, bounds.bottom),
    )

    /**
     * Both sides must reach 8 dp, for example 16 px at density 2, so a long thin strip is
     * rejected.
     */
    fun isBigEnough(rect: PxRect, density: Float): Boolean {
        val minPx = dpToPx(8f, density)
        return rect.width >= minPx && rect.height >= minPx
    }

    /**
     * On equal top layers maxByOrNull keeps the first match in collection order.
     */
    fun regionAt(x: Float, y: Float, regions: Collection<CaptureRegion>): CaptureRegion? =
        regions
            .filter { it.bounds.contains(x, y) }
            .maxByOrNull { it.layer }

    /**
     * No region under the point selects the whole window.
     */
    fun clickTarget(
        x: Float,
        y: Float,
        regions: Collection<CaptureRegion>,
        window: PxRect,
    ): PxRect = regionAt(x, y, regions)
        ?.bounds
        ?.intersect(window)
        ?: window

    /**
     * The region key is non-null, so a null key never matches and yields the window.
     */
    fun focusedTarget(
        key: String?,
        regions: Collection<CaptureRegion>,
        window: PxRect,
    ): PxRect = regions
        .firstOrNull { it.key == key }
        ?.bounds
        ?.intersect(window)
        ?: window

    fun sizeLabel(rect: PxRect): String = "${rect.width} × ${rect.height}"

    fun sizeDescription(rect: PxRect): String =
        "${rect.width} by ${rect.height} pixels"

    /**
     * Places the size label below the selection, or above it when there is no
     * room below, clamped inside [bounds].
     */
    fun labelPosition(
        selection: PxRect,
        labelWidth: Int,
        labelHeight: Int,
        bounds: PxRect,
        gapPx: Int,
    ): PxPoint {
        // Example: bottom 900, gap 8, height 40, bounds bottom 1000 gives 948 ≤ 992, so the label
        // sits at y 908.
        val preferredY = if (selection.bottom + gapPx + labelHeight <= bounds.bottom - gapPx) {
            selection.bottom + gapPx
        } else if (selection.top - gapPx - labelHeight >= bounds.top + gapPx) {
            selection.top - gapPx - labelHeight
        } else {
            // With no room above or below, the label is tucked inside the selection's bottom edge.
            selection.bottom - gapPx - labelHeight
        }
        // Right-aligns the label with the selection before the final clamp.
        val preferredX = selection.right - labelWidth
        return PxPoint(
            x = preferredX.coerceAtMost(bounds.right - gapPx - labelWidth).coerceAtLeast(bounds.left + gapPx),
            y = preferredY.coerceAtMost(bounds.bottom - gapPx - labelHeight).coerceAtLeast(bounds.top + gapPx),
        )
    }
}
