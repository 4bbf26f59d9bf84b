/*
 * Exposes setSplitPreset as a (Float) callback, passing the preset value through unchanged.
 */
package com.evratra.rembrowse.ui

import com.evratra.rembrowse.viewmodel.BrowserViewModel

internal class SetSplitPresetFunction(
    private val receiver: BrowserViewModel,
) : (Float) -> Unit by { preset -> receiver.setSplitPreset(preset) }
