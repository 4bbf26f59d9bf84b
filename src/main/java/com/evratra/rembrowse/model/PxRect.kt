package com.evratra.rembrowse.model

/** A rectangle in whole pixels; [right] and [bottom] are exclusive. */
data class PxRect(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
) {
    val width: Int get() = right - left
    val height: Int get() = bottom - top
    val isEmpty: Boolean get() = width <= 0 || height <= 0

    fun contains(x: Float, y: Float): Boolean = x >= left && x < right && y >= top && y < bottom

    /** The overlap with [other], or null when they don't overlap. */
    fun intersect(other: PxRect): PxRect? =
        PxRect(maxOf(left, other.left), maxOf(top, other.top), minOf(right, other.right), minOf(bottom, other.bottom))
            .takeUnless { it.isEmpty }

    fun offset(dx: Int, dy: Int): PxRect = PxRect(left + dx, top + dy, right + dx, bottom + dy)
}

/** A point in whole pixels. */
data class PxPoint(val x: Int, val y: Int)
