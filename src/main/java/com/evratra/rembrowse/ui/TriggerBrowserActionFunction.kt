package com.evratra.rembrowse.ui

import com.evratra.rembrowse.viewmodel.ExtensionsViewModel

/**
 * Forwards the id to triggerBrowserAction on the extensions view model.
 */
internal class TriggerBrowserActionFunction(
    private val receiver: ExtensionsViewModel,
) : (String) -> Unit by { id -> receiver.triggerBrowserAction(id) }
