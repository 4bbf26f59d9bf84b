package com.evratra.rembrowse.engine

import android.graphics.Bitmap
import com.evratra.rembrowse.model.PxRect

/**
 * The pixel arithmetic behind the stitched screenshot: compositing the captured
 * page pixels with the rows of the screenshot.
 *
 * Holes ([isHole]) left in a row take the page pixel beneath them; everything
 * else is painted over it. [flattenRow] then makes the row opaque.
 */
object ScreenshotPixels {

    /**
     * One channel of [front] painted over [back], where [alpha] is [front]'s (the
     * opaque and transparent cases are decided once per pixel by [over]).
     *
     * Rounded to nearest.
     */
    private fun overChannel(front: Int, back: Int, alpha: Int, shift: Int): Int {
        // Adding 127 before the divide by 255 rounds to nearest. For example, front 200, back 100
        // and alpha 128 give (25600 + 12700 + 127) / 255 = 150. The largest sum, 255 * 255 + 127,
        // fits easily in an Int.
        return (((front ushr shift) and 0xff) * alpha +
            ((back ushr shift) and 0xff) * (255 - alpha) + 127) / 255
    }

    /** [front] painted over [back] (both `0xAARRGGBB`), in source-over alpha; the result is opaque. */
    fun over(front: Int, back: Int): Int {
        val alpha = front ushr 24
        if (alpha == 0xff) return front
        // A fully transparent front leaves only the back, which is still forced opaque so the
        // result is always opaque.
        if (alpha == 0) return back or (0xff shl 24)
        var px = 0xff shl 24
        px = px or (overChannel(front, back, alpha, 16) shl 16)
        px = px or (overChannel(front, back, alpha, 8) shl 8)
        px = px or overChannel(front, back, alpha, 0)
        return px
    }

    /** [pixel] is a hole: fully transparent, or opaque black. */
    fun isHole(pixel: Int): Boolean =
        pixel ushr 24 == 0 || pixel == 0xFF000000.toInt()

    /**
     * Merge one row of a page into the stitched [window] row, over [from]..[to].
     *
     * The page pixel is [source]'s, or [fallback] where [source] is `null`, forced
     * opaque. A hole in [window] takes the page pixel; any other [window] pixel is
     * painted over it.
     */
    fun mergeRow(window: IntArray, source: IntArray?, fallback: Int, from: Int, to: Int) {
        for (x in from until to) {
            // The page pixel's own alpha is discarded, so whatever over() receives as its back is
            // opaque.
            var px = if (source != null) source[x] or (0xFF shl 24) else fallback or (0xFF shl 24)
            val current = window[x]
            // Because opaque black counts as a hole, a black window pixel is replaced by the page
            // pixel rather than painted over it.
            if (!isHole(current)) px = over(current, px)
            window[x] = px
        }
    }

    /** [row]'s pixels flattened onto [fallback], forced opaque. */
    fun flattenRow(row: IntArray, fallback: Int) {
        val backdrop = fallback or (0xFF shl 24)
        for (i in row.indices) row[i] = over(row[i], backdrop)
    }

    /**
     * Fill [area]'s rows of [shot] with the [pages] captured under them.
     *
     * Each page's strip of a row is read from its bitmap, padded with [floor] where
     * the bitmap ends; a page without a bitmap is [floor] throughout. Every row is
     * then flattened onto [floor] and the shot marked opaque.
     */
    fun fillIn(shot: Bitmap, area: PxRect, pages: List<Pair<PxRect, Bitmap?>>, floor: Int) {
        val width = area.width
        val window = IntArray(width)
        val source = IntArray(width)
        for (y in area.top until area.bottom) {
            // Row 0 of shot corresponds to area.top, so shot must be at least area.width wide and
            // area.height tall.
            shot.getPixels(window, 0, width, 0, y - area.top, width, 1)
            for ((origin, captured) in pages) {
                val strip = origin
                    .intersect(PxRect(area.left, y, area.right, y + 1)) ?: continue
                val xs = strip.left - area.left
                val xe = strip.right - area.left
                if (captured == null) {
                    mergeRow(window, null, floor, xs, xe)
                } else {
                    val row = y - origin.top
                    // The whole strip starts as floor, so any part the bitmap can't supply stays
                    // floor.
                    source.fill(floor, xs, xe)
                    // The strip intersects origin, so row is never negative; a row past the
                    // bitmap's bottom stays all floor.
                    if (row < captured.height) {
                        val sx = strip.left - origin.left
                        // Clipped to the bitmap's right edge. len is zero or less when the strip
                        // starts beyond that edge.
                        val len = minOf(strip.width, captured.width - sx)
                        if (len > 0) captured.getPixels(source, xs, width, sx, row, len, 1)
                    }
                    mergeRow(window, source, floor, xs, xe)
                }
            }
            // Pixels no page covered are painted over floor here, so every pixel ends up opaque.
            flattenRow(window, floor)
            shot.setPixels(window, 0, width, 0, y - area.top, width, 1)
        }
        shot.setHasAlpha(false)
    }
}
