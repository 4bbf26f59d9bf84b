/*
 * Wraps an ExtensionsViewModel as a no-argument function that calls its dismissPopup.
 */
package com.evratra.rembrowse.ui

import com.evratra.rembrowse.viewmodel.ExtensionsViewModel

class DismissPopupAction(private val vm: ExtensionsViewModel) : () -> Unit {
    override fun invoke() = vm.dismissPopup()
}
