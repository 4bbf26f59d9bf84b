package com.evratra.rembrowse.model

import kotlin.ranges.coerceIn

/** Horizontal and vertical split ratios. */
data class SplitRatios(val horizontal: Float, val vertical: Float) {

    /** This pair clamped to 0.2–0.8. */
    fun clamped(): SplitRatios =
        SplitRatios(horizontal.coerceIn(0.20f, 0.80f), vertical.coerceIn(0.20f, 0.80f))

    /** This pair with the layout's first ROW and COLUMN split ratios adopted.
     *  Missing axes keep their ratio. */
    fun following(layout: PaneNode): SplitRatios =
        SplitRatios(
            layout.firstSplit(SplitOrientation.ROW)?.ratio ?: horizontal,
            layout.firstSplit(SplitOrientation.COLUMN)?.ratio ?: vertical,
        )

    companion object {
        val DEFAULT: SplitRatios = SplitRatios(0.5f, 0.5f)
    }
}
