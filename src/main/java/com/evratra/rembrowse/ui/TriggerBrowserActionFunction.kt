package com.evratra.rembrowse.ui

import com.evratra.rembrowse.viewmodel.ExtensionsViewModel

/**
 * Forwards the id to triggerBrowserAction on the extensions view model: a plain callback taking
 * the id.
 */
class TriggerBrowserActionFunction(private val vm: ExtensionsViewModel) : (String) -> Unit {
    override fun invoke(id: String) = vm.triggerBrowserAction(id)
}
