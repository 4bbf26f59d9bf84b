/*
 * Wraps BrowserViewModel.onAddressBarFocusChange as a Boolean callback, forwarding every focus
 * change to the captured view model as is.
 */
package com.evratra.rembrowse.ui

import com.evratra.rembrowse.viewmodel.BrowserViewModel

internal class AddressBarFocusChangeReference(
    private val receiver: BrowserViewModel,
) : Function1<Boolean, Unit> {
    override fun invoke(focused: Boolean): Unit = receiver.onAddressBarFocusChange(focused)
}
