/*
 * Adapts BrowserViewModel.onAddressBarChange into a one-argument function value, passing each
 * typed string through to it unchanged.
 */
package com.evratra.rembrowse.ui

import com.evratra.rembrowse.viewmodel.BrowserViewModel

internal class AddressBarChangeReference(
    private val receiver: BrowserViewModel,
) : Function1<String, Unit> {
    override fun invoke(input: String): Unit =
        receiver.onAddressBarChange(input)
}
