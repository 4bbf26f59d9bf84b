/*
 * Chooses and draws the page for one browser tab during composition. A terminal tab gets
 * TerminalPage only when a TerminalViewModel was supplied; any other tab, and a terminal tab
 * without one, falls back to SettingsPage with the section parsed from the tab's URL. All state
 * snapshots and action bundles are fixed at construction, so showing newer state takes a new
 * instance, while the per-tab callbacks are built inside invoke and cached with remember.
 */
package com.evratra.rembrowse.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.evratra.rembrowse.model.BrowserTab
import com.evratra.rembrowse.model.BrowserUiState
import com.evratra.rembrowse.model.DownloadsUiState
import com.evratra.rembrowse.model.ExtensionsUiState
import com.evratra.rembrowse.model.HistoryEntry
import com.evratra.rembrowse.model.SettingsSection
import com.evratra.rembrowse.model.SitePermissionEntry
import com.evratra.rembrowse.model.TerminalTarget
import com.evratra.rembrowse.model.UpdatesUiState
import com.evratra.rembrowse.ui.components.DownloadsPanelActions
import com.evratra.rembrowse.ui.components.ExtensionsPanelActions
import com.evratra.rembrowse.ui.components.HistoryActions
import com.evratra.rembrowse.ui.components.SettingsActions
import com.evratra.rembrowse.ui.components.SettingsPage
import com.evratra.rembrowse.ui.components.SitePermissionActions
import com.evratra.rembrowse.ui.components.TerminalPage
import com.evratra.rembrowse.ui.components.TerminalSettingsActions
import com.evratra.rembrowse.ui.components.UpdateActions
import com.evratra.rembrowse.ui.theme.tones
import com.evratra.rembrowse.viewmodel.BrowserViewModel
import com.evratra.rembrowse.viewmodel.DownloadsViewModel
import com.evratra.rembrowse.viewmodel.ExtensionsViewModel
import com.evratra.rembrowse.viewmodel.TerminalUiState
import com.evratra.rembrowse.viewmodel.TerminalViewModel

/**
 * Renders a tab's page: the terminal page for terminal tabs when a terminal
 * view model is available, otherwise the settings page for the tab's URL.
 */
internal class RemBrowseScreenPageContent(
    private val terminalViewModel: TerminalViewModel?,
    private val browserViewModel: BrowserViewModel,
    private val openSettings: (SettingsSection?) -> Unit,
    private val extensionsViewModel: ExtensionsViewModel,
    private val versionName: String,
    private val downloadsViewModel: DownloadsViewModel,
    private val settingsActions: SettingsActions,
    private val extensionActions: ExtensionsPanelActions,
    private val downloadActions: DownloadsPanelActions,
    private val historyActions: HistoryActions,
    private val updatesState: UpdatesUiState?,
    private val updateActions: UpdateActions?,
    private val terminalState: TerminalUiState?,
    private val terminalActions: TerminalSettingsActions?,
    private val sitePermissionActions: SitePermissionActions,
    private val browserState: BrowserUiState,
    private val extensionsState: ExtensionsUiState,
    private val downloadsState: DownloadsUiState,
    private val history: List<HistoryEntry>,
    private val sitePermissions: List<SitePermissionEntry>,
) {
    /**
     * Must run inside composition because of the remember calls; each remember is tied to its
     * position in a branch, so when a tab switches branches the other branch's cached callbacks
     * are dropped and rebuilt later.
     */
    @Composable
    operator fun invoke(tab: BrowserTab, modifier: Modifier) {
        // The null check also smart-casts terminalViewModel to non-null for the TerminalPage call
        // below.
        if (tab.isTerminal && terminalViewModel != null) {
            // True only while this tab is the selected one and the address bar lacks focus; for
            // example, the active tab with the bar focused gives false.
            val isActive = browserState.activeTabId == tab.id && !browserState.isAddressBarFocused
            // Rebuilt when the view model or the tab changes; otherwise it would keep an old tab id.
            val onShowTarget = remember(browserViewModel, tab) {
                { target: TerminalTarget -> browserViewModel.showTerminalTarget(tab.id, target) }
            }
            // Keyed only on openSettings because the lambda uses nothing else; it always requests
            // the TERMINAL section.
            val onOpenTerminalSettings = remember(openSettings) { { openSettings(SettingsSection.TERMINAL) } }
            // The final argument is the darkPrimary tone from the accent in the captured settings,
            // computed on each call.
            TerminalPage(
                tab,
                terminalViewModel,
                isActive,
                onShowTarget,
                onOpenTerminalSettings,
                modifier,
                browserState.settings.accent.tones().darkPrimary,
            )
        } else {
            // The section is derived from the tab URL on every call rather than stored; choosing a
            // section below goes through the view model instead of changing this value.
            val section: SettingsSection = SettingsSection.fromUrl(tab.url)
            // Keyed on both view models and the tab, since the callback uses all three.
            val onShowSection = remember(extensionsViewModel, browserViewModel, tab) {
                { selected: SettingsSection ->
                    if (selected == SettingsSection.EXTENSIONS) {
                        // Selecting EXTENSIONS first asks the extensions view model to refresh its
                        // installed list, before the browser view model is told about the choice.
                        extensionsViewModel.refreshInstalled()
                    }
                    // Every selection, EXTENSIONS included, is then passed to the browser view
                    // model together with this tab's id.
                    browserViewModel.showSettingsSection(tab.id, selected)
                }
            }
            // Location label and folder flag are read from downloadsViewModel at each call, not
            // from downloadsState; the nullable update and terminal state and actions are passed
            // through as is, so SettingsPage receives null whenever the caller supplied none.
            SettingsPage(
                section,
                onShowSection,
                browserState.settings,
                versionName,
                extensionsState,
                downloadsState,
                downloadsViewModel.locationLabel,
                downloadsViewModel.canShowFolder,
                settingsActions,
                extensionActions,
                downloadActions,
                modifier,
                history,
                historyActions,
                updatesState,
                updateActions,
                terminalState,
                terminalActions,
                sitePermissions,
                sitePermissionActions,
            )
        }
    }
}
