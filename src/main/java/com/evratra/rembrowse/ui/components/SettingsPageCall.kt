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
class SettingsPageCall(
    private val section: SettingsSection,
    private val onSelectSection: (SettingsSection) -> Unit,
    private val settings: BrowserSettings,
    private val versionName: String,
    private val extensionsState: ExtensionsUiState,
    private val downloadsState: DownloadsUiState,
    private val downloadLocation: String,
    private val canShowDownloadFolder: Boolean,
    private val actions: SettingsActions,
    private val extensionActions: ExtensionsPanelActions,
    private val downloadActions: DownloadsPanelActions,
    private val modifier: Modifier,
    private val history: List<HistoryEntry>,
    private val historyActions: HistoryActions,
    private val updates: UpdatesUiState,
    private val updateActions: UpdateActions,
    private val terminal: TerminalUiState,
    private val terminalActions: TerminalSettingsActions,
    private val sitePermissions: List<SitePermissionEntry>,
    private val sitePermissionActions: SitePermissionActions,
) {
    /** Arguments stay in [SettingsPage]'s parameter order. */
    @Composable
    operator fun invoke(): Unit = SettingsPage(
        section,
        onSelectSection,
        settings,
        versionName,
        extensionsState,
        downloadsState,
        downloadLocation,
        canShowDownloadFolder,
        actions,
        extensionActions,
        downloadActions,
        modifier,
        history,
        historyActions,
        updates,
        updateActions,
        terminal,
        terminalActions,
        sitePermissions,
        sitePermissionActions,
    )
}
