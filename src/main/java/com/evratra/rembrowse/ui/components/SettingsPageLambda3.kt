package com.evratra.rembrowse.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.evratra.rembrowse.model.BrowserSettings
import com.evratra.rembrowse.model.DownloadsUiState
import com.evratra.rembrowse.model.ExtensionsUiState
import com.evratra.rembrowse.model.HistoryEntry
import com.evratra.rembrowse.model.SettingsSection
import com.evratra.rembrowse.model.SitePermissionEntry
import com.evratra.rembrowse.model.UpdatesUiState
import com.evratra.rembrowse.viewmodel.TerminalUiState

/**
 * Holds every argument of one settings page call so the same call can be run again.
 */
class SettingsPageLambda3(
    private val section: SettingsSection,
    private val onSelect: (SettingsSection) -> Unit,
    private val settings: BrowserSettings,
    private val query: String,
    private val extensionsState: ExtensionsUiState,
    private val downloadsState: DownloadsUiState,
    private val highlight: String,
    private val enabled: Boolean,
    private val settingsActions: SettingsActions,
    private val extensionsActions: ExtensionsPanelActions,
    private val downloadsActions: DownloadsPanelActions,
    private val modifier: Modifier,
    private val items: List<HistoryEntry>,
    private val historyActions: HistoryActions,
    private val updatesState: UpdatesUiState,
    private val updateActions: UpdateActions,
    private val terminalState: TerminalUiState,
    private val terminalActions: TerminalSettingsActions,
    private val permissions: List<SitePermissionEntry>,
    private val sitePermissionActions: SitePermissionActions,
) {
    /** Arguments stay in [SettingsPage]'s parameter order. */
    @Composable
    operator fun invoke(): Unit = SettingsPage(
        section,
        onSelect,
        settings,
        query,
        extensionsState,
        downloadsState,
        highlight,
        enabled,
        settingsActions,
        extensionsActions,
        downloadsActions,
        modifier,
        items,
        historyActions,
        updatesState,
        updateActions,
        terminalState,
        terminalActions,
        permissions,
        sitePermissionActions,
    )
}
