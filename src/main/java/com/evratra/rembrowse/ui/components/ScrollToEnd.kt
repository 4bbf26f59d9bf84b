/*
 * Jumps without animation to the top of the last page, at index pageCount minus one.
 */
package com.evratra.rembrowse.ui.components

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun PdfEndScroll(listState: LazyListState, document: PdfPreviewInfo) {
    listState.scrollToItem(index = document.pageCount - 1, scrollOffset = 0)
}
