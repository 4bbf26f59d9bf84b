package com.evratra.rembrowse.ui

import com.evratra.rembrowse.viewmodel.BrowserViewModel

/**
 * Takes a bookmark id, not a tab id, and forwards it to removeBookmark.
 */
internal class RemoveBookmarkFunction(
    private val receiver: BrowserViewModel,
) : (String) -> Unit by { bookmarkId -> receiver.removeBookmark(bookmarkId) }
