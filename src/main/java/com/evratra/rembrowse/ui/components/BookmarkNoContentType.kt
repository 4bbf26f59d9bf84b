package com.evratra.rembrowse.ui.components

import com.evratra.rembrowse.model.BookmarkItem

import kotlin.jvm.internal.Lambda

/**
 * Gives every bookmark the same null content type, so no bookmarks are told apart.
 */
internal object BookmarkNoContentType : Lambda<Any?>(1), Function1<BookmarkItem, Any?> {
    override fun invoke(it: BookmarkItem): Any? = null
}
