/*
 * Holds the rendering inputs shared by all pages, so each lazy list item only needs to supply its
 * index.
 */
package com.evratra.rembrowse.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

/**
 * Emits one [PreviewPage] per LazyColumn item.
 */
internal class PageListItem(
    private val document: PdfPreviewDocument,
    private val info: PdfPreviewInfo,
    private val pageWidth: Dp,
    private val reduceMotion: Boolean
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // Every page is given the first page's aspect ratio, along with the total page count.
        PreviewPage(document, index, info.pageCount, pageWidth, info.firstPageAspect, reduceMotion)
    }
}
