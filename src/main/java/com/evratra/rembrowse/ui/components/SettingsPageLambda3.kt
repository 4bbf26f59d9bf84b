package com.evratra.rembrowse.ui.components

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.evratra.rembrowse.model.BrowserSettings
import com.evratra.rembrowse.model.DownloadsUiState
import com.evratra.rembrowse.model.ExtensionsUiState
import com.evratra.rembrowse.model.SettingsSection
import com.evratra.rembrowse.model.UpdatesUiState
import com.evratra.rembrowse.viewmodel.TerminalUiState

/**
 * Holds every argument of one settings page call so the same call can be run again with whichever
 * Composer is passed in. The three changed values are stored once and passed through unchanged on
 * each call.
 */
class SettingsPageLambda3(
    private val section: SettingsSection,
    private val onSelect: (SettingsSection) -> Unit,
    private val settings: BrowserSettings,
    private val query: String,
    private val extensionsState: ExtensionsUiState,
    private val downloadsState: DownloadsUiState,
    private val highlight: String?,
    private val enabled: Boolean,
    private val settingsActions: SettingsActions,
    private val extensionsActions: ExtensionsPanelActions,
    private val downloadsActions: DownloadsPanelActions,
    private val modifier: Modifier,
    private val items: List<BrowsingDataItem>,
    private val historyActions: HistoryActions,
    private val updatesState: UpdatesUiState,
    private val updateActions: UpdateActions,
    private val terminalState: TerminalUiState,
    private val terminalActions: TerminalSettingsActions,
    private val permissions: List<SitePermissionEntry>,
    private val sitePermissionActions: SitePermissionActions,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int
) : Function2<Composer, Int, Unit> {
    /**
     * Arguments must stay in settingsPageLambda's parameter order. changed, changed1, changed2 and
     * changedFlag are all Int, so a swap would still compile. The composer and changedFlag always
     * go last.
     */
    override fun invoke(composer: Composer, changedFlag: Int): Unit = settingsPageLambda(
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
        changed,
        changed1,
        changed2,
        composer, changedFlag
    )
}
