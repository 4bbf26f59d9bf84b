package com.evratra.rembrowse.model

/**
 * UI state for the Extensions panel.
 */
data class ExtensionsUiState(
    val selectedTab: ExtensionsTab = ExtensionsTab.INSTALLED,
    val installedExtensions: List<InstalledExtension> = emptyList(),
    val catalogAddons: List<AmoAddon> = emptyList(),
    val searchQuery: String = "",
    val isLoadingCatalog: Boolean = false,
    val catalogError: String? = null,
    val isInstalling: Boolean = false,
    val installingIdOrUrl: String? = null,
    val statusMessage: String? = null,
    val errorMessage: String? = null,
    // A WebExtension prompt currently awaiting the user's decision. Null when no prompt is pending.
    val pendingPrompt: ExtensionInstallPrompt? = null,
    // The extension popup currently shown, if any.
    val activePopup: ExtensionPopupState? = null,
    val isInstallingAdBlocker: Boolean = false,
    val adBlockerError: String? = null,
) {
    /**
     * Looked up by a fixed extension id; null when no installed extension has that id.
     */
    val adBlocker: InstalledExtension? get() = installedExtensions.find { it.id == "uBlock0@raymondhill.net" }
    /**
     * A missing ad blocker counts as off; only an explicit enabled value of true turns this on.
     */
    val isAdBlockerOn: Boolean get() = adBlocker?.enabled == true
}
