/*
 * Groups the callbacks the extensions panel raises, so that one object carries them all. It holds
 * no state of its own.
 */
package com.evratra.rembrowse.ui.components

import com.evratra.rembrowse.model.AmoAddon
import com.evratra.rembrowse.model.ExtensionsTab

class ExtensionsPanelActions(
    val onSelectTab: (ExtensionsTab) -> Unit,
    val onSearchQueryChange: (String) -> Unit,
    val onSubmitSearch: () -> Unit,
    val onInstallAddon: (AmoAddon) -> Unit,
    val onInstallUri: (String) -> Unit,
    val onPickLocalXpi: () -> Unit,
    val onSetEnabled: (String, Boolean) -> Unit,
    val onUninstall: (String) -> Unit,
    val onOpenAction: (String) -> Unit,
    val onClearMessages: () -> Unit,
)
