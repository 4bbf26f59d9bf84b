/*
 * Turns a content-type function on bookmarks into one on indexes by looking each index up in the
 * captured list.
 */
package com.evratra.rembrowse.ui.components

import com.evratra.rembrowse.model.BookmarkItem

internal class BookmarkContentTypeLambda(
    private val contentType: (BookmarkItem) -> Any?,
    private val items: List<BookmarkItem>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
