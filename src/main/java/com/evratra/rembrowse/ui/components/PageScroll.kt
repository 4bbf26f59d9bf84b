/*
 * Scrolls a lazy list by a pixel delta, either jumping immediately or animating; negative values
 * scroll backward.
 */
package com.evratra.rembrowse.ui.components

import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState

internal suspend fun PdfPageScroll(listState: LazyListState, pixels: Float, instant: Boolean) {
    if (instant) listState.scrollBy(pixels) else listState.animateScrollBy(pixels)
}
