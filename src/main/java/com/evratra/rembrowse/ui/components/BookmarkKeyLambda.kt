/*
 * Turns a key function on bookmarks into one on indexes by looking each index up in the captured
 * list.
 */
package com.evratra.rembrowse.ui.components

import com.evratra.rembrowse.model.BookmarkItem

internal class BookmarkKeyLambda(
    private val key: (BookmarkItem) -> Any,
    private val items: List<BookmarkItem>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
