package com.evratra.rembrowse.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import com.evratra.rembrowse.model.BrowserTab
import com.evratra.rembrowse.model.SettingsSection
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
import com.evratra.rembrowse.viewmodel.BrowserUiState
import com.evratra.rembrowse.viewmodel.BrowserViewModel
import com.evratra.rembrowse.viewmodel.DownloadUiState
import com.evratra.rembrowse.viewmodel.DownloadsViewModel
import com.evratra.rembrowse.viewmodel.ExtensionsUiState
import com.evratra.rembrowse.viewmodel.ExtensionsViewModel
import com.evratra.rembrowse.viewmodel.HistoryUiState
import com.evratra.rembrowse.viewmodel.SitePermissionsUiState
import com.evratra.rembrowse.viewmodel.TerminalUiState
import com.evratra.rembrowse.viewmodel.TerminalViewModel
import kotlin.jvm.functions.Function4

/**
 * Renders a tab's page: the terminal page for terminal tabs when a terminal
 * view model is available, otherwise the settings page for the tab's URL.
 */
internal class RemBrowseScreenPageContent(
    private val `$terminalViewModel`: TerminalViewModel?,
    private val `$browserViewModel`: BrowserViewModel,
    private val `$openSettings`: Function1<SettingsSection, Unit>,
    private val `$extensionsViewModel`: ExtensionsViewModel,
    private val `$versionName`: String,
    private val `$downloadsViewModel`: DownloadsViewModel,
    private val `$settingsActions`: SettingsActions,
    private val `$extensionActions`: ExtensionsPanelActions,
    private val `$downloadActions`: DownloadsPanelActions,
    private val `$historyActions`: HistoryActions,
    private val `$updatesState`: UpdatesUiState,
    private val `$updateActions`: UpdateActions,
    private val `$terminalState`: TerminalUiState,
    private val `$terminalActions`: TerminalSettingsActions,
    private val `$sitePermissionActions`: SitePermissionActions,
    private val `$browserState$delegate`: State<BrowserUiState>,
    private val `$extensionsState$delegate`: State<ExtensionsUiState>,
    private val `$downloadsState$delegate`: State<DownloadUiState>,
    private val `$history$delegate`: State<HistoryUiState>,
    private val `$sitePermissions$delegate`: State<SitePermissionsUiState>,
) : Function4<BrowserTab, Modifier, Composer, Int, Unit> {
    override fun invoke(tab: BrowserTab, modifier: Modifier, composer: Composer, `$changed`: Int) {
        var `$dirty` = `$changed`
        // When the caller left tab's change bits (mask 6) unset, ask the composer: 4 marks it
        // changed, 2 unchanged.
        if ((`$changed` and 6) == 0) `$dirty` = `$dirty` or (if (composer.changed(tab)) 4 else 2)
        // Same for modifier in the next slot: 32 changed, 16 unchanged.
        if ((`$changed` and 48) == 0) `$dirty` = `$dirty` or (if (composer.changed(modifier)) 32 else 16)
        // Skipping needs bits 2, 16 and 128 set, bit 1 clear, and a skipping composer. A changed
        // tab puts 4 in place of 2, so 148 masks to 144 and the body reruns.
        if ((`$dirty` and 147) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // Start and end events are both gated on the same check so they stay paired.
            if (isTraceInProgress()) traceEventStart(
                1459323887,
                `$dirty`,
                -1,
                "com.evratra.rembrowse.ui.RemBrowseScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (RemBrowseScreen.kt:534)",
            )
            // A terminal tab without a terminal view model falls through to the settings page.
            if (tab.isTerminal && `$terminalViewModel` != null) {
                // Each branch has its own group key, so remembered slots of one page are never
                // reused by the other after a switch.
                composer.startReplaceGroup(1059069058)
                // Active only when this tab is the active one and the address bar does not hold
                // focus.
                val isActive: Boolean = `$browserState$delegate`.value.activeTabId == tab.id &&
                    !`$browserState$delegate`.value.isAddressBarFocused
                composer.startReplaceGroup(-1633490746)
                // Rebuild the callback when the view model instance changes or tab's slot reads 4
                // (changed); otherwise it would keep an old tab id.
                val targetInvalid = composer.changedInstance(`$browserViewModel`) or
                    (`$dirty` and 14 == 4)
                var showTarget: Any? = composer.rememberedValue()
                // Composer.Empty means nothing has been stored yet, as on first composition.
                if (targetInvalid || showTarget === Composer.Empty) {
                    showTarget = { target: TerminalTarget ->
                        `$browserViewModel`.showTerminalTarget(tab.id, target)
                    }
                    composer.updateRememberedValue(showTarget)
                }
                @Suppress("UNCHECKED_CAST")
                val onShowTarget = showTarget as (TerminalTarget) -> Unit
                composer.endReplaceGroup()
                composer.startReplaceGroup(5004770)
                // The settings callback is the only key, since the lambda captures nothing else.
                val settingsInvalid = composer.changed(`$openSettings`)
                var openTerminalSettings: Any? = composer.rememberedValue()
                if (settingsInvalid || openTerminalSettings === Composer.Empty) {
                    openTerminalSettings = {
                        `$openSettings`(SettingsSection.TERMINAL)
                    }
                    composer.updateRememberedValue(openTerminalSettings)
                }
                @Suppress("UNCHECKED_CAST")
                val onOpenTerminalSettings = openTerminalSettings as () -> Unit
                composer.endReplaceGroup()
                // Tab's bits (and 14) stay in the first slot. Modifier's bits shift left 12 into
                // mask 458752, the sixth argument's slot; a changed modifier (32) becomes 131072.
                TerminalPage(
                    tab,
                    `$terminalViewModel`,
                    isActive,
                    onShowTarget,
                    onOpenTerminalSettings,
                    modifier,
                    tones(`$browserState$delegate`.value.settings.accent).darkPrimary,
                    composer,
                    `$dirty` and 14 or (`$dirty` shl 12 and 458752),
                    0,
                )
                composer.endReplaceGroup()
            } else {
                composer.startReplaceGroup(1059819785)
                // Recomputed from the tab URL on every run of this branch.
                val section: SettingsSection = SettingsSection.fromUrl(tab.url)
                composer.startReplaceGroup(-1746271574)
                // Keyed on both view models and the tab slot, since the callback uses all three.
                val sectionInvalid = composer.changedInstance(`$extensionsViewModel`) or
                    composer.changedInstance(`$browserViewModel`) or
                    (`$dirty` and 14 == 4)
                var showSection: Any? = composer.rememberedValue()
                if (sectionInvalid || showSection === Composer.Empty) {
                    showSection = { selected: SettingsSection ->
                        if (selected == SettingsSection.EXTENSIONS) {
                            `$extensionsViewModel`.refreshInstalled()
                        }
                        `$browserViewModel`.showSettingsSection(tab.id, selected)
                    }
                    composer.updateRememberedValue(showSection)
                }
                @Suppress("UNCHECKED_CAST")
                val onShowSection = showSection as (SettingsSection) -> Unit
                composer.endReplaceGroup()
                // Only modifier's bits are passed, and other arguments get 0. Modifier is the
                // twelfth argument, so its bits land in the second word's second slot, the same
                // position (mask 112) they hold here.
                SettingsPage(
                    section,
                    onShowSection,
                    `$browserState$delegate`.value.settings,
                    `$versionName`,
                    `$extensionsState$delegate`.value,
                    `$downloadsState$delegate`.value,
                    `$downloadsViewModel`.locationLabel,
                    `$downloadsViewModel`.canShowFolder,
                    `$settingsActions`,
                    `$extensionActions`,
                    `$downloadActions`,
                    modifier,
                    `$history$delegate`.value,
                    `$historyActions`,
                    `$updatesState`,
                    `$updateActions`,
                    `$terminalState`,
                    `$terminalActions`,
                    `$sitePermissions$delegate`.value,
                    `$sitePermissionActions`,
                    composer,
                    0,
                    `$dirty` and 112,
                    0,
                )
                composer.endReplaceGroup()
            }
            if (isTraceInProgress()) traceEventEnd()
        }
    }
}
