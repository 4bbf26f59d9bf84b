/*
 * Lays out the settings screen from a fixed set of page state and callbacks passed to the
 * constructor, none of which is changed here. Invoking the instance with a BoxWithConstraintsScope
 * picks the layout from the box's maximum width. It lists every SettingsSection entry as a nav
 * item and places the shared body beside or below that list. Selection flows one way: clicking an
 * item calls onSelectSection with that entry. The highlight changes only when the caller passes a
 * new section back in, since each item's selected flag is derived by comparing it with section.
 */
package com.evratra.rembrowse.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evratra.rembrowse.model.BrowserSettings
import com.evratra.rembrowse.model.DownloadsUiState
import com.evratra.rembrowse.model.ExtensionsUiState
import com.evratra.rembrowse.model.HistoryEntry
import com.evratra.rembrowse.model.SettingsSection
import com.evratra.rembrowse.model.SitePermissionEntry
import com.evratra.rembrowse.model.UpdatesUiState
import com.evratra.rembrowse.viewmodel.TerminalUiState

/**
 * The settings page content. At 640dp or wider it shows a left nav pane of section links beside the active
 * section's panel; narrower, the same sections render as horizontally scrolling pill tabs above the panel, so
 * selection and the active panel are identical in both shapes.
 */
class SettingsPageContent(
    private val section: SettingsSection,
    private val extensionsState: ExtensionsUiState,
    private val extensionActions: ExtensionsPanelActions,
    private val settings: BrowserSettings,
    private val actions: SettingsActions,
    private val colors: ColorScheme,
    private val history: List<HistoryEntry>,
    private val historyActions: HistoryActions,
    private val downloadsState: DownloadsUiState,
    private val downloadLocation: String,
    private val canShowDownloadFolder: Boolean,
    private val downloadActions: DownloadsPanelActions,
    private val sitePermissions: List<SitePermissionEntry>,
    private val sitePermissionActions: SitePermissionActions,
    private val versionName: String,
    private val updates: UpdatesUiState?,
    private val updateActions: UpdateActions?,
    private val terminal: TerminalUiState?,
    private val terminalActions: TerminalSettingsActions?,
    private val onSelectSection: (SettingsSection) -> Unit,
) {
    /**
     * Both layouts forward the same arguments to SettingsPageBody through this one lambda, and
     * only the modifier differs, so each layout can pass its own weight modifier. A new panel
     * input must be added both to the constructor and to this call.
     */
    private val body: @Composable (Modifier) -> Unit = { bodyModifier ->
        SettingsPageBody(
            bodyModifier = bodyModifier,
            section = section,
            extensionsState = extensionsState,
            extensionActions = extensionActions,
            settings = settings,
            settingsActions = actions,
            colors = colors,
            history = history,
            historyActions = historyActions,
            downloadsState = downloadsState,
            downloadLocation = downloadLocation,
            canShowDownloadFolder = canShowDownloadFolder,
            downloadActions = downloadActions,
            sitePermissions = sitePermissions,
            sitePermissionActions = sitePermissionActions,
            versionName = versionName,
            updates = updates,
            updateActions = updateActions,
            terminal = terminal,
            terminalActions = terminalActions,
        )
    }

    /**
     * The opt-in covers the BringIntoViewRequester API used by the narrow layout.
     */
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
        // This uses the maximum width measured for the enclosing box rather than the screen size,
        // so the layout follows the space the box actually receives. A width of exactly 640dp
        // counts as wide.
        val sidebar = boxScope.maxWidth >= 640.dp
        if (sidebar) {
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // The background is set before the scroll, so the tint fills the whole
                // fixed-width, full-height pane. The padding comes after the scroll, so it moves
                // with the scrolled items. selectableGroup gives the items group semantics as a
                // single set of choices.
                Column(
                    modifier =
                        Modifier
                            .width(232.dp)
                            .fillMaxHeight()
                            .background(colors.surfaceContainerLow)
                            // The nav pane scrolls on its own, independently of the panel.
                            .verticalScroll(rememberScrollState())
                            .padding(12.dp)
                            .selectableGroup(),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = "Settings",
                        style = MaterialTheme.typography.titleLarge,
                        modifier =
                            Modifier.padding(
                                start = 12.dp,
                                end = 0.dp,
                                top = 8.dp,
                                bottom = 16.dp,
                            ),
                    )
                    // Items appear in the enum's declaration order, so reordering SettingsSection
                    // reorders the navigation in both layouts.
                    SettingsSection.entries.forEach { entry ->
                        val onClick = remember(onSelectSection, entry) { { onSelectSection(entry) } }
                        // Only the entry equal to section is marked selected, so exactly one item
                        // is highlighted per composition.
                        SectionNavItem(
                            section = entry,
                            selected = entry == section,
                            onClick = onClick,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
                VerticalHairline()
                // Inside the Row, weight(1f) gives the body all the width left after the 232dp
                // pane and the hairline.
                body(Modifier.weight(1f))
            }
        } else {
            // Narrow widths: horizontally scrolling pill tabs above the panel.
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The tab row has its own remembered scroll state. The padding is applied inside
                // the scroll, so the 12dp edge gap scrolls along with the pills.
                Row(
                    modifier =
                        Modifier
                            .horizontalScroll(rememberScrollState())
                            .padding(horizontal = 12.dp, vertical = 8.dp)
                            .selectableGroup(),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    SettingsSection.entries.forEach { entry ->
                        val selected = entry == section
                        // Keep the selected pill scrolled into view.
                        val bringIntoViewRequester = remember { BringIntoViewRequester() }
                        // The effect is keyed on selected, so it reruns for a pill only when that
                        // pill's selection flips, for example after a click or when the section
                        // changes from outside. Each pill uses the requester remembered at its own
                        // position in the loop.
                        LaunchedEffect(selected) { bringSelectedIntoView(selected, bringIntoViewRequester) }
                        // Keying the remembered lambda on the callback and the entry keeps the
                        // same click handler across recompositions. A new handler is built only
                        // when onSelectSection or the entry changes.
                        val onClick = remember(onSelectSection, entry) { { onSelectSection(entry) } }
                        SectionNavItem(
                            section = entry,
                            selected = selected,
                            onClick = onClick,
                            modifier = Modifier.bringIntoViewRequester(bringIntoViewRequester),
                        )
                    }
                }
                HorizontalDivider(color = colors.outlineVariant)
                // Inside the Column, weight(1f) gives the body the full height left below the tab
                // row and the divider.
                body(Modifier.weight(1f))
            }
        }
    }
}
