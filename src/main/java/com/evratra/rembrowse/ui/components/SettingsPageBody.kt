/*
 * Picks the content for one settings section and lays it out, passing each section only the slice
 * of state and callbacks it uses. Extensions and history get a fixed-height column, so their
 * panels can take the remaining space with weight. Every other section shares one scrolling
 * column, where a nested when chooses the section composable under a common header. All data
 * arrives as parameters and changes go back only through the action objects, so the body keeps no
 * state except the scroll position.
 */
package com.evratra.rembrowse.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evratra.rembrowse.model.BrowserSettings
import com.evratra.rembrowse.model.DownloadsUiState
import com.evratra.rembrowse.model.ExtensionsUiState
import com.evratra.rembrowse.model.HistoryEntry
import com.evratra.rembrowse.model.SettingsSection
import com.evratra.rembrowse.model.SettingsSection.ABOUT
import com.evratra.rembrowse.model.SettingsSection.APPEARANCE
import com.evratra.rembrowse.model.SettingsSection.DOWNLOADS
import com.evratra.rembrowse.model.SettingsSection.EXTENSIONS
import com.evratra.rembrowse.model.SettingsSection.HISTORY
import com.evratra.rembrowse.model.SettingsSection.PRIVACY
import com.evratra.rembrowse.model.SettingsSection.SEARCH
import com.evratra.rembrowse.model.SettingsSection.SITE_PERMISSIONS
import com.evratra.rembrowse.model.SettingsSection.TABS
import com.evratra.rembrowse.model.SettingsSection.TERMINAL
import com.evratra.rembrowse.model.SitePermissionEntry
import com.evratra.rembrowse.model.UpdatesUiState
import com.evratra.rembrowse.viewmodel.TerminalUiState

/**
 * The body of one settings section. Extensions and history fill the height with their own
 * panels; every other section is a scrolling column with a header and the section content.
 */
@Composable
internal fun SettingsPageBody(
    bodyModifier: Modifier,
    section: SettingsSection,
    extensionsState: ExtensionsUiState,
    extensionActions: ExtensionsPanelActions,
    settings: BrowserSettings,
    settingsActions: SettingsActions,
    colors: ColorScheme,
    history: List<HistoryEntry>,
    historyActions: HistoryActions,
    downloadsState: DownloadsUiState,
    downloadLocation: String,
    canShowDownloadFolder: Boolean,
    downloadActions: DownloadsPanelActions,
    sitePermissions: List<SitePermissionEntry>,
    sitePermissionActions: SitePermissionActions,
    versionName: String,
    updates: UpdatesUiState?,
    updateActions: UpdateActions?,
    terminal: TerminalUiState?,
    terminalActions: TerminalSettingsActions?,
) {
    // fillMaxHeight on the Box gives the column branches below a bounded height to fill, which the
    // weighted panels need.
    Box(bodyModifier.fillMaxHeight()) {
        // The else branch catches any section not named here, so a new SettingsSection constant
        // lands in the scrolling layout by default.
        when (section) {
            // This column does not scroll, so Modifier.weight(1f) on the panel gets a finite
            // height to share out; the panel handles its own scrolling. There is no bottom
            // padding, so the panel can reach the bottom edge.
            EXTENSIONS ->
                Column(
                    Modifier.fillMaxHeight().widthIn(max = ContentMaxWidth)
                        .padding(start = 24.dp, top = 20.dp, end = 24.dp),
                ) {
                    // The header takes its fixed height first, and the weighted panel below then
                    // gets whatever height is left.
                    SectionHeader(
                        title = section.label,
                        subtitle = "Add-ons from Firefox Add-ons (addons.mozilla.org) run here as they do in Firefox.",
                    )
                    ExtensionsPanel(
                        uiState = extensionsState,
                        actions = extensionActions,
                        modifier = Modifier.weight(1f),
                    )
                }

            // This uses the same fixed-height layout as extensions, with the keep-history switch
            // and a divider placed above the weighted list.
            HISTORY ->
                Column(
                    Modifier.fillMaxHeight().widthIn(max = ContentMaxWidth)
                        .padding(start = 24.dp, top = 20.dp, end = 24.dp),
                ) {
                    SectionHeader(
                        title = section.label,
                        subtitle = null,
                    )
                    // Turning this off only changes settings.keepHistory through the callback; the
                    // list passed below stays as it is, matching the switch's description.
                    SwitchRow(
                        "Keep browsing history",
                        "Lists the web pages you open, newest first. Turning this off stops recording and keeps what is already here.",
                        settings.keepHistory,
                        settingsActions.onSetKeepHistory,
                        "setting_keep_history",
                    )
                    // Spacing sits below the divider only, so the list starts 16 dp under it.
                    HorizontalDivider(color = colors.outlineVariant)
                    Spacer(Modifier.height(16.dp))
                    // historyEnabled repeats the switch value, so the panel can show its entries
                    // differently while recording is off.
                    HistoryPanel(
                        entries = history,
                        historyEnabled = settings.keepHistory,
                        actions = historyActions,
                        modifier = Modifier.weight(1f),
                    )
                }

            else ->
                Column(
                    Modifier.fillMaxHeight().verticalScroll(rememberScrollState())
                        .widthIn(max = ContentMaxWidth)
                        .padding(24.dp, 20.dp),
                ) {
                    // Only SITE_PERMISSIONS gets a subtitle in this branch; every other scrolling
                    // section shows just its label.
                    SectionHeader(
                        title = section.label,
                        subtitle =
                            if (section == SITE_PERMISSIONS) {
                                "What you allowed or blocked for each site. Remove a decision and the site asks again next time."
                            } else {
                                // A null subtitle is passed for all other sections in this column.
                                null
                            },
                    )
                    // This when has no else, so adding a SettingsSection constant means adding a
                    // branch here, or the build fails on a non-exhaustive when.
                    when (section) {
                        APPEARANCE ->
                            AppearanceSection(
                                settings = settings,
                                onSetDarkTheme = settingsActions.onSetDarkTheme,
                                onSetAccent = settingsActions.onSetAccent,
                                onSetPageRendering = settingsActions.onSetPageRendering,
                            )
                        // Only the current engine and one callback are passed, not the whole
                        // settings object.
                        SEARCH ->
                            SearchSection(
                                engine = settings.searchEngine,
                                onSelectEngine = settingsActions.onSetSearchEngine,
                            )

                        // Tabs receives the whole settings and actions objects and picks out its
                        // own fields.
                        TABS -> TabsSection(settings, settingsActions)

                        // canShowDownloadFolder is passed separately, so the section decides for
                        // itself whether to offer the folder.
                        DOWNLOADS ->
                            DownloadsSection(
                                askBeforeDownload = settings.askBeforeDownloading,
                                onSetAskBeforeDownload = settingsActions.onSetAskBeforeDownloading,
                                state = downloadsState,
                                downloadLocation = downloadLocation,
                                canShowDownloadFolder = canShowDownloadFolder,
                                actions = downloadActions,
                            )

                        // The ad blocker state comes from extensionsState rather than settings, so
                        // the switch follows install progress and errors. Its change still goes
                        // through settingsActions.onSetAdBlocker.
                        PRIVACY ->
                            PrivacySection(
                                settings = settings,
                                adBlocker = extensionsState.isAdBlockerOn,
                                adBlockerInstalling = extensionsState.isInstallingAdBlocker,
                                adBlockerError = extensionsState.adBlockerError,
                                onSetAdBlocker = settingsActions.onSetAdBlocker,
                                onSetEnhancedPrivacy = settingsActions.onSetEnhancedPrivacy,
                            )

                        // The list is passed through unchanged; removing an entry goes through
                        // sitePermissionActions.
                        SITE_PERMISSIONS ->
                            SitePermissionsSection(
                                permissions = sitePermissions,
                                actions = sitePermissionActions,
                            )

                        // updates and updateActions may be null and are passed on unchanged, so
                        // AboutSection handles that case itself.
                        ABOUT -> AboutSection(versionName, updates, updateActions)
                        // Terminal state and actions are optional parameters, unlike most others
                        // here.
                        TERMINAL -> {
                            // Both values must be present; if either is null, the page shows only
                            // the header with an empty body.
                            if (terminal != null && terminalActions != null) {
                                TerminalSettingsSection(terminal, terminalActions)
                            }
                        }

                        // Rendered by the full-height branches above.
                        EXTENSIONS, HISTORY -> {}
                    }
                }
        }
    }
}
