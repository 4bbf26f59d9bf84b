package com.evratra.rembrowse.ui

import com.evratra.rembrowse.viewmodel.ExtensionsViewModel

/**
 * Adapts the view model call into a plain callback taking the id.
 */
class TriggerBrowserActionFunction(private val vm: ExtensionsViewModel) : (String) -> Unit {
    override fun invoke(id: String) = vm.triggerBrowserAction(id)
}
