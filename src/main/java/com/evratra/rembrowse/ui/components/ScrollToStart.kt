/*
 * Jumps without animation to the very top of the first page.
 */
package com.evratra.rembrowse.ui.components

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun PdfStartScroll(listState: LazyListState) {
    listState.scrollToItem(index = 0, scrollOffset = 0)
}
