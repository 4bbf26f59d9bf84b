/*
 * Wraps dropTabOnPane as a three-argument callback, forwarding tab id, pane and DropZone in that
 * order.
 */
package com.evratra.rembrowse.ui

import com.evratra.rembrowse.model.DropZone
import com.evratra.rembrowse.viewmodel.BrowserViewModel

internal class DropTabOnPaneFunction(
    private val receiver: BrowserViewModel,
) : (String, Int, DropZone) -> Unit by { tabId, pane, zone -> receiver.dropTabOnPane(tabId, pane, zone) }
