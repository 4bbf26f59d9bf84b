package com.evratra.rembrowse.ui.components

/**
 * Immutable description of a PDF for preview: page count and first page size in points, with value
 * equality over all three fields and an aspect ratio derived from the first page.
 */
data class PdfPreviewInfo(
    val pageCount: Int,
    val firstPageWidthPt: Int,
    val firstPageHeightPt: Int,
) {
    /**
     * Width/height of page 0. If either dimension is not positive, falls back to the
     * US Letter portrait aspect (8.5:11).
     */
    val firstPageAspect: Float
        // Example: 612 by 792 gives about 0.7727; a zero or negative side takes the fallback
        // instead, which also avoids dividing by zero.
        get() = if (firstPageWidthPt > 0 && firstPageHeightPt > 0) {
            firstPageWidthPt.toFloat() / firstPageHeightPt
        } else {
            0.77272725f
        }
}
