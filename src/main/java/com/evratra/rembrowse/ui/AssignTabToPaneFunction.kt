/*
 * Adapts assignTabToPane to a (pane, tabId) callback; invoking an instance forwards both arguments
 * unchanged.
 */
package com.evratra.rembrowse.ui

import com.evratra.rembrowse.viewmodel.BrowserViewModel

internal class AssignTabToPaneFunction(
    private val receiver: BrowserViewModel,
) : (Int, String) -> Unit by { pane, tabId -> receiver.assignTabToPane(pane, tabId) }
