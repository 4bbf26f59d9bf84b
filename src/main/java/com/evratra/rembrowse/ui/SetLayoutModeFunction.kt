/*
 * Exposes setLayoutMode as a (LayoutMode) callback; the mode reaches the view model unchanged.
 */
package com.evratra.rembrowse.ui

import com.evratra.rembrowse.model.LayoutMode
import com.evratra.rembrowse.viewmodel.BrowserViewModel

internal class SetLayoutModeFunction(
    private val receiver: BrowserViewModel,
) : (LayoutMode) -> Unit by { mode -> receiver.setLayoutMode(mode) }
