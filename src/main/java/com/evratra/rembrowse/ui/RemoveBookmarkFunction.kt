package com.evratra.rembrowse.ui

import com.evratra.rembrowse.viewmodel.BrowserViewModel

/**
 * Takes a URL, not a tab id, and forwards it to removeBookmark.
 */
internal class RemoveBookmarkFunction(
    private val receiver: BrowserViewModel,
) : (String) -> Unit by { url -> receiver.removeBookmark(url) }
