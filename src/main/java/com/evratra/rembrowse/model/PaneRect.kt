package com.evratra.rembrowse.model

/** Axis-aligned bounds. */
data class PaneRect(
    val left: Float,
    val top: Float,
    val width: Float,
    val height: Float,
) {
    /**
     * Right and bottom are derived on each read, so they always follow left, top, width and
     * height.
     */
    val right: Float get() = left + width
    val bottom: Float get() = top + height

    /** Nearest-edge distance from a point when it is outside this rect, else 0. */
    fun distanceTo(x: Float, y: Float): Float = maxOf(
        maxOf(left - x, 0f, x - right),
        maxOf(top - y, 0f, y - bottom),
    )
}
