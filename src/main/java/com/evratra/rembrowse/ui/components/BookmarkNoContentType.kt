/*
 * Content-type function that returns null for every bookmark, so all bookmarks share one type.
 */
package com.evratra.rembrowse.ui.components

import com.evratra.rembrowse.model.BookmarkItem

internal object BookmarkNoContentType : Function1<BookmarkItem, Any?> {
    override fun invoke(it: BookmarkItem): Any? = null
}
