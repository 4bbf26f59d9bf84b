/*
 * No-argument callback that forwards each call to toggleBookmarkForActiveTab on the view model.
 */
package com.evratra.rembrowse.ui

import com.evratra.rembrowse.viewmodel.BrowserViewModel

internal class ToggleBookmarkFunction(
    private val receiver: BrowserViewModel,
) : () -> Unit by { receiver.toggleBookmarkForActiveTab() }
