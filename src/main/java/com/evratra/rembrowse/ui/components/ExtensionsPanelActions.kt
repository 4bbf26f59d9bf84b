package com.evratra.rembrowse.ui.components

/**
 * Groups the panel's callbacks so they pass as one parameter rather than ten.
 */
class ExtensionsPanelActions(
    val onSelectTab: (ExtensionsTab) -> Unit,
    val onSearchQueryChange: (String) -> Unit,
    val onSubmitSearch: () -> Unit,
    val onInstallAddon: (AddonResult) -> Unit,
    val onInstallUri: (String) -> Unit,
    val onPickLocalXpi: () -> Unit,
    val onSetEnabled: (String, Boolean) -> Unit,
    val onUninstall: (String) -> Unit,
    val onOpenAction: (String) -> Unit,
    val onClearMessages: () -> Unit,
)
