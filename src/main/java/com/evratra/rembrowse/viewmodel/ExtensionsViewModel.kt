/*
 * Drives the extensions screen by mirroring the extension manager's installed list, install prompt
 * and popup into one ExtensionsUiState flow. User actions become coroutines on the supplied scope
 * that call ExtensionManager or AmoApiClient and write results or messages back into that state.
 * On creation it refreshes the installed list and then runs one-time ad-blocker provisioning.
 * Provisioning progress is kept in DefaultExtensionStore through defaultBlockerProvisioned and
 * blockerMovedToUblock, so an interrupted hand-off is retried on a later start. Catalog loads
 * cancel one another through catalogJob, while user installs and the default install are each
 * turned away by a busy flag in the state rather than queued.
 */
package com.evratra.rembrowse.viewmodel

import com.evratra.rembrowse.data.AmoApiClient
import com.evratra.rembrowse.data.DefaultExtensionStore
import com.evratra.rembrowse.engine.ExtensionInstallCancelledException
import com.evratra.rembrowse.engine.ExtensionManager
import com.evratra.rembrowse.model.AmoAddon
import com.evratra.rembrowse.model.ExtensionsTab
import com.evratra.rembrowse.model.ExtensionsUiState
import com.evratra.rembrowse.model.InstalledExtension
import com.evratra.rembrowse.util.UrlResolver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ExtensionsViewModel(
    private val extensionManager: ExtensionManager,
    private val amoApiClient: AmoApiClient,
    private val scope: CoroutineScope,
    private val defaults: DefaultExtensionStore,
) {
    /**
     * Single writable source of screen state; every update goes through update { copy(...) }, so
     * concurrent coroutines each change only the fields they name.
     */
    private val _uiState = MutableStateFlow(ExtensionsUiState())
    val uiState: StateFlow<ExtensionsUiState> = _uiState.asStateFlow()

    /**
     * Holds the latest catalog request so loadCatalog can cancel it; null until the first load.
     */
    private var catalogJob: Job? = null

    init {
        // The installed list, prompt and popup are never written by this class directly; these
        // three collectors copy each manager emission into the state for as long as scope is
        // active.
        extensionManager.installedExtensions
            .onEach { installed -> _uiState.update { it.copy(installedExtensions = installed) } }
            .launchIn(scope)

        extensionManager.pendingPrompt
            .onEach { prompt -> _uiState.update { it.copy(pendingPrompt = prompt) } }
            .launchIn(scope)

        extensionManager.activePopup
            .onEach { popup -> _uiState.update { it.copy(activePopup = popup) } }
            .launchIn(scope)

        // Provisioning must wait for this refresh, because it decides between installing,
        // replaying the hand-off, or marking everything done from the list it returns.
        scope.launch {
            val result = extensionManager.refreshInstalled()
            result.onFailure { error ->
                _uiState.update {
                    it.copy(errorMessage = error.message ?: "Unable to list installed extensions")
                }
            }
            // `installed` is null when the list call failed.
            provisionDefaultAdBlocker(result.getOrNull())
        }
    }

    /**
     * Ensures uBlock Origin is provisioned once. If uBlock is already installed the
     * provisioning is recorded as done; otherwise it is installed without a prompt.
     * After provisioning, a hand-off from AdGuard that has not completed yet is replayed.
     */
    private fun provisionDefaultAdBlocker(
        installed: List<InstalledExtension>?,
    ) {
        // Once provisioned, only the hand-off can still be pending; with a null list (refresh
        // failed) it is left for a later start rather than guessed at.
        if (defaults.defaultBlockerProvisioned) {
            // The install happened earlier but the AdGuard hand-off didn't complete: replay
            // just that step.
            if (!defaults.blockerMovedToUblock && installed != null) moveToUblock(installed)
            return
        }
        // Already have uBlock — nothing to install and nothing to hand off.
        if (installed?.any { it.id == UBLOCK_EXTENSION_ID } == true) {
            defaults.defaultBlockerProvisioned = true
            defaults.blockerMovedToUblock = true
            return
        }

        // Both flags stay false here until the launched install succeeds, so a failed or
        // interrupted install is retried on the next start.
        installDefaultAdBlocker(userInitiated = false)
    }

    /** Hands off from AdGuard to uBlock, archiving AdGuard once uBlock is active. */
    private fun moveToUblock(
        installed: List<InstalledExtension>,
    ) {
        val uBlock = installed.find { it.id == UBLOCK_EXTENSION_ID }
        val adGuard = installed.find { it.id == ADGUARD_EXTENSION_ID }
        // Outcomes: ADGUARD missing or off, or UBLOCK off, marks the hand-off done without
        // touching anything; both on leads to archiving, and the flag is set only if archiving
        // succeeds, so a failure is retried on a later start.
        if (uBlock != null) {
            scope.launch {
                // Nothing to archive, or uBlock isn't active to take over: the hand-off is done.
                if (adGuard == null || !adGuard.enabled || !uBlock.enabled) {
                    defaults.blockerMovedToUblock = true
                    return@launch
                }
                if (!archiveAdGuard()) return@launch
                defaults.blockerMovedToUblock = true
            }
        } else {
            // No uBlock yet: install it only when AdGuard is still active.
            if (adGuard != null && adGuard.enabled) installDefaultAdBlocker(userInitiated = false)
            else defaults.blockerMovedToUblock = true
        }
    }

    /** Disables AdGuard instead of removing it. */
    private suspend fun archiveAdGuard(): Boolean =
        extensionManager.setEnabled(ADGUARD_EXTENSION_ID, false).isSuccess

    /**
     * Prompt-free install of uBlock Origin ([ExtensionManager.installTrusted]), preferring the
     * catalog's current `.xpi` and falling back to a fixed download URL. Provisioning is only
     * recorded once the install succeeds.
     *
     * `_uiState.isInstallingAdBlocker` keeps a second run from starting while one is in progress.
     */
    private fun installDefaultAdBlocker(userInitiated: Boolean) {
        // A second call while an install is running returns at once, without touching
        // adBlockerError.
        if (_uiState.value.isInstallingAdBlocker) return
        _uiState.update { it.copy(isInstallingAdBlocker = true, adBlockerError = null) }

        scope.launch {
            // Resolve the current version through the catalog; the fixed URL is the fallback.
            val catalogHit = amoApiClient.searchExtensions("uBlock Origin").getOrNull()
                ?.find { it.id == UBLOCK_EXTENSION_ID }
            val installResult = extensionManager.installTrusted(
                catalogHit?.xpiUrl ?: UBLOCK_FALLBACK_XPI_URL,
                UBLOCK_EXTENSION_ID,
            )

            // A failed install records nothing, so provisioning stays pending and is retried on a
            // later start or from the toggle.
            if (installResult.isSuccess) {
                defaults.defaultBlockerProvisioned = true
                // Leave only uBlock active: AdGuard is turned off, not removed.
                if (!defaults.blockerMovedToUblock) {
                    // The list is re-read after the install so the check sees the current enabled
                    // states; if this refresh fails the flag stays false and the hand-off is
                    // replayed on a later start.
                    val active = extensionManager.refreshInstalled().getOrNull()
                    // The || short-circuits: archiveAdGuard runs only when some ADGUARD entry is
                    // still enabled, and the flag is set if none is enabled or archiving succeeds.
                    if (active != null && (active.none {
                            it.id == ADGUARD_EXTENSION_ID && it.enabled
                        } || archiveAdGuard())
                    ) {
                        defaults.blockerMovedToUblock = true
                    }
                }
            }

            // The busy flag is cleared on every path, success or failure; the error text is shown
            // only for installs the user asked for, so a failed background install stays silent.
            _uiState.update {
                it.copy(
                    isInstallingAdBlocker = false,
                    adBlockerError = if (installResult.isFailure && userInitiated) {
                        "Couldn't download the ad blocker. Check your connection and try again."
                    } else null,
                )
            }
        }
    }

    /**
     * The Installed-tab toggle for the ad-blocker slot. uBlock present → enable/disable it.
     * uBlock absent with an ON toggle → re-run the install, and only there — an OFF toggle
     * never downloads anything.
     */
    fun setAdBlockerEnabled(enabled: Boolean) {
        // The state's adBlocker field decides between toggling the existing extension and
        // installing one.
        if (_uiState.value.adBlocker != null) {
            setExtensionEnabled(UBLOCK_EXTENSION_ID, enabled)
        } else if (enabled) {
            installDefaultAdBlocker(userInitiated = true)
        }
    }

    fun selectTab(tab: ExtensionsTab) {
        // Switching tabs clears both messages so one tab's error is not shown on another.
        _uiState.update { it.copy(selectedTab = tab, errorMessage = null, statusMessage = null) }
        // The featured list loads only when the catalog is empty and nothing is loading; an empty
        // successful result therefore triggers another load on the next visit.
        if (
            tab == ExtensionsTab.DISCOVER_AMO &&
            _uiState.value.catalogAddons.isEmpty() &&
            !_uiState.value.isLoadingCatalog
        ) {
            loadFeaturedAddons()
        } else if (tab == ExtensionsTab.INSTALLED) {
            refreshInstalled()
        }
    }

    /**
     * The fresh list itself arrives through the installedExtensions collector from init; this
     * coroutine only records a failure message.
     */
    fun refreshInstalled() {
        scope.launch {
            extensionManager.refreshInstalled().onFailure { error ->
                _uiState.update {
                    it.copy(errorMessage = error.message ?: "Unable to list installed extensions")
                }
            }
        }
    }

    fun loadFeaturedAddons() = loadCatalog("Couldn't reach addons.mozilla.org") {
        amoApiClient.fetchFeaturedExtensions()
    }

    fun onSearchQueryChange(query: String) {
        _uiState.update { it.copy(searchQuery = query) }
    }

    fun submitSearch() {
        // A blank or whitespace-only query, for example three spaces, trims to empty and shows the
        // featured list instead of searching.
        val query = _uiState.value.searchQuery.trim()
        if (query.isEmpty()) {
            loadFeaturedAddons()
        } else {
            loadCatalog("Extension search failed") { amoApiClient.searchExtensions(query) }
        }
    }

    private fun loadCatalog(
        fallbackError: String,
        request: suspend () -> Result<List<AmoAddon>>,
    ) {
        // A new request cancels the previous one instead of letting a stale response
        // overwrite the user's latest intent.
        catalogJob?.cancel()
        // isLoadingCatalog is set inside the coroutine, so a replacing job sets it again even if
        // the cancelled one never cleared it.
        catalogJob = scope.launch {
            _uiState.update { it.copy(isLoadingCatalog = true, catalogError = null) }
            request()
                .onSuccess { addons ->
                    _uiState.update {
                        // Success replaces the whole list rather than appending, and clears any
                        // earlier catalog error.
                        it.copy(catalogAddons = addons, isLoadingCatalog = false, catalogError = null)
                    }
                }
                .onFailure { error ->
                    _uiState.update {
                        it.copy(
                            isLoadingCatalog = false,
                            catalogError = error.message ?: fallbackError,
                        )
                    }
                }
        }
    }

    /**
     * The add-on id serves as the key marking which catalog entry shows as installing.
     */
    fun installAddon(addon: AmoAddon) {
        installFromUriInternal(
            uri = addon.xpiUrl,
            displayLabel = addon.name,
            requestKey = addon.id,
            onFinished = null,
        )
    }

    fun installFromUri(uri: String, onFinished: (() -> Unit)? = null) {
        val trimmed = uri.trim()
        // An invalid entry sets the error and still calls onFinished, so the caller's UI is
        // released on every path.
        if (!UrlResolver.isValidExtensionUri(trimmed)) {
            _uiState.update {
                it.copy(
                    statusMessage = null,
                    errorMessage = "Enter a secure https:// link to an .xpi file, " +
                        "or choose a file from this device.",
                )
            }
            onFinished?.invoke()
            return
        }
        // The label is the last path segment: a link ending in "/tools/blocker.xpi" gives
        // "blocker.xpi", and a trailing slash gives a blank segment and so "extension".
        val label = trimmed.substringAfterLast('/').ifBlank { "extension" }
        // For typed links the trimmed URI is also the request key, because there is no add-on id.
        installFromUriInternal(trimmed, label, trimmed, onFinished)
    }

    fun clearMessages() {
        _uiState.update { it.copy(errorMessage = null, statusMessage = null) }
    }

    fun reportError(message: String) {
        _uiState.update { it.copy(statusMessage = null, errorMessage = message) }
    }

    private fun installFromUriInternal(
        uri: String,
        displayLabel: String,
        requestKey: String,
        onFinished: (() -> Unit)?,
    ) {
        // While another install runs the request is dropped, but onFinished still fires so the
        // caller is not left waiting.
        if (_uiState.value.isInstalling) {
            onFinished?.invoke()
            return
        }
        scope.launch {
            _uiState.update {
                it.copy(
                    isInstalling = true,
                    installingIdOrUrl = requestKey,
                    statusMessage = "Installing $displayLabel…",
                    errorMessage = null,
                )
            }
            // finally makes onFinished run even when the coroutine is cancelled or installFromUri
            // throws rather than returning a failed Result.
            try {
                extensionManager.installFromUri(uri)
                    .onSuccess { extension ->
                        _uiState.update {
                            it.copy(
                                isInstalling = false,
                                installingIdOrUrl = null,
                                statusMessage = "Added ${extension.name} ${extension.version}",
                                errorMessage = null,
                            )
                        }
                    }
                    .onFailure { error ->
                        val message = if (error is ExtensionInstallCancelledException) {
                            // A cancelled install clears status and error without showing any
                            // message, so declining is not reported as a failure.
                            null
                        } else {
                            error.message ?: "Extension installation failed"
                        }
                        _uiState.update {
                            it.copy(
                                isInstalling = false,
                                installingIdOrUrl = null,
                                statusMessage = null,
                                errorMessage = message,
                            )
                        }
                    }
            } finally {
                onFinished?.invoke()
            }
        }
    }

    /**
     * Success is not written here; the new enabled state is expected through the
     * installedExtensions collector.
     */
    fun setExtensionEnabled(extensionId: String, enabled: Boolean) {
        scope.launch {
            extensionManager.setEnabled(extensionId, enabled).onFailure { error ->
                _uiState.update {
                    it.copy(errorMessage = error.message ?: "Failed to update extension state")
                }
            }
        }
    }

    fun uninstallExtension(extensionId: String) {
        scope.launch {
            extensionManager.uninstall(extensionId)
                .onSuccess {
                    _uiState.update { it.copy(statusMessage = "Extension removed", errorMessage = null) }
                }.onFailure { error ->
                    _uiState.update {
                        it.copy(errorMessage = error.message ?: "Failed to uninstall extension")
                    }
                }
        }
    }

    /**
     * Plain pass-through; the state is not changed here.
     */
    fun triggerBrowserAction(extensionId: String) {
        extensionManager.triggerBrowserAction(extensionId)
    }

    /**
     * pendingPrompt in the state is written only by the collector in init, so this answer shows up
     * in the UI only if the manager's prompt flow changes.
     */
    fun respondToInstallPrompt(accepted: Boolean) {
        extensionManager.dismissPrompt(accepted)
    }

    /**
     * activePopup likewise changes in the state only through the manager's popup flow.
     */
    fun dismissPopup() {
        extensionManager.dismissPopup()
    }

    private companion object {
        /**
         * Both ids are compared against the id of installed entries and of catalog results, so
         * they must match those exactly.
         */
        const val UBLOCK_EXTENSION_ID = "uBlock0@raymondhill.net"
        const val ADGUARD_EXTENSION_ID = "adguardadblocker@adguard.com"
        // Used only when the catalog search doesn't return uBlock's download URL.
        const val UBLOCK_FALLBACK_XPI_URL =
            "https://addons.mozilla.org/firefox/downloads/latest/ublock-origin/latest.xpi"
    }
}
