package com.evratra.rembrowse.model

/** Screenshot-mode target; among overlapping regions the highest [layer] wins. */
data class CaptureRegion(
    val key: String,
    val bounds: PxRect,
    val layer: Int,
)
