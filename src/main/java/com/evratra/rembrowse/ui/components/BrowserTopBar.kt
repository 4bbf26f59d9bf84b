/*
 * Draws the browser's top toolbar and its popup menus in Jetpack Compose, using the Material 3
 * components. BrowserTopBar reads a BrowserUiState snapshot and the installed extensions, and
 * sends every user action out through callbacks, so it never changes browser state itself. Its
 * only own state is two remembered flags, one opening the More menu and one opening the split
 * menu. The compact flag decides where controls appear: on compact layouts reload, bookmark, split
 * and extension actions move into MoreMenu, and the bookmark star is replaced by TabCountButton.
 * On wide layouts they stay as toolbar buttons, next to a separate SplitButton. AddressFieldMenu
 * is a separate context menu that the caller places at a pointer position.
 */
package com.evratra.rembrowse.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.Print
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Screenshot
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material.icons.outlined.Terminal
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupProperties
import com.evratra.rembrowse.R
import com.evratra.rembrowse.model.BrowserUiState
import com.evratra.rembrowse.model.InstalledExtension
import com.evratra.rembrowse.model.LayoutMode
import com.evratra.rembrowse.ui.theme.RemDimens
import kotlin.math.roundToInt

// The JetBrains Mono face bundled in res/font, used for shortcut labels.
internal val JetBrainsMono = FontFamily(Font(R.font.jetbrains_mono))

// Context menu for the address field, shown at the given anchor point.
@Composable
internal fun AddressFieldMenu(
    anchor: Offset,
    hasSelection: Boolean,
    hasText: Boolean,
    canPaste: Boolean,
    onCut: () -> Unit,
    onCopy: () -> Unit,
    onPaste: () -> Unit,
    onPasteAndGo: () -> Unit,
    onSelectAll: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Wraps a menu action so that choosing it also closes the menu.
    fun run(action: () -> Unit): () -> Unit = addressFieldMenuRun(onDismiss, action)

    // A zero-size box at the anchor point hosts the menu.
    Box(
        Modifier
            .offset { addressFieldMenuOffset(anchor) }
            .size(0.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // expanded is always true, so the caller shows or hides this menu by adding or removing
        // the whole composable. The offset is zero because the enclosing Box already sits at the
        // anchor.
        RemDropdownMenu(
            expanded = true,
            onDismissRequest = onDismiss,
            modifier = Modifier.testTag("address_menu"),
            offset = DpOffset.Zero,
            // Not focusable: the popup leaves input focus where it is.
            properties = PopupProperties(
                focusable = false,
            ),
        ) {
            // Cut and Copy are enabled only when there is a selection. A field that has text but
            // no selection disables them, while Select all stays enabled.
            DropdownMenuItem(
                text = { Text("Cut") },
                trailingIcon = { Text("Ctrl+X", fontFamily = JetBrainsMono) },
                enabled = hasSelection,
                onClick = run(onCut),
                modifier = Modifier.testTag("address_menu_cut"),
            )
            DropdownMenuItem(
                text = { Text("Copy") },
                trailingIcon = { Text("Ctrl+C", fontFamily = JetBrainsMono) },
                enabled = hasSelection,
                onClick = run(onCopy),
                modifier = Modifier.testTag("address_menu_copy"),
            )
            // Paste and Paste and search both depend on canPaste alone, so an empty field can
            // still receive pasted text.
            DropdownMenuItem(
                text = { Text("Paste") },
                trailingIcon = { Text("Ctrl+V", fontFamily = JetBrainsMono) },
                enabled = canPaste,
                onClick = run(onPaste),
                modifier = Modifier.testTag("address_menu_paste"),
            )
            // This item has no shortcut label, unlike its neighbours, so its trailing slot is left
            // empty.
            DropdownMenuItem(
                text = { Text("Paste and search") },
                enabled = canPaste,
                onClick = run(onPasteAndGo),
                modifier = Modifier.testTag("address_menu_paste_and_go"),
            )
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            // hasText alone enables Select all. An empty field disables it, even though Paste may
            // still be enabled.
            DropdownMenuItem(
                text = { Text("Select all") },
                trailingIcon = { Text("Ctrl+A", fontFamily = JetBrainsMono) },
                enabled = hasText,
                onClick = run(onSelectAll),
                modifier = Modifier.testTag("address_menu_select_all"),
            )
        }
    }
}

// The main BrowserTopBar composable: the address bar row with its navigation, reload and
// bookmark buttons, the tab count button, and the split and more menus.
@Composable
fun BrowserTopBar(
    uiState: BrowserUiState,
    compact: Boolean,
    installedExtensions: List<InstalledExtension>,
    addressBarFocusRequester: FocusRequester,
    onAddressBarChange: (String) -> Unit,
    onAddressBarFocusChange: (Boolean) -> Unit,
    onSubmitAddressBar: () -> Unit,
    onLeaveAddressBar: () -> Unit,
    onBack: () -> Unit,
    onForward: () -> Unit,
    onReloadOrStop: () -> Unit,
    onToggleBookmark: () -> Unit,
    onToggleDesktopMode: () -> Unit,
    onSelectLayout: (LayoutMode) -> Unit,
    onSplit: (right: Boolean) -> Unit,
    onSwapPanes: () -> Unit,
    onSetSplitPreset: (Float) -> Unit,
    onClosePane: () -> Unit,
    onNewTab: () -> Unit,
    onCloseActiveTab: () -> Unit,
    onOpenTabSwitcher: () -> Unit,
    onOpenCommandPalette: () -> Unit,
    onOpenBookmarks: () -> Unit,
    onOpenDownloads: () -> Unit,
    onOpenHistory: () -> Unit,
    onFindInPage: () -> Unit,
    onOpenExtensions: () -> Unit,
    onOpenSettings: () -> Unit,
    onTriggerExtensionAction: (String) -> Unit,
    modifier: Modifier = Modifier,
    onPrint: () -> Unit = {},
    onScreenshot: () -> Unit = {},
    onOpenTerminal: () -> Unit = {},
    // Shown in the pill instead of the page address, e.g. a terminal tab's host.
    terminalAddress: String? = null
) {
    // activeTab may be null, for example when no tab is open. Every use below checks for null, or
    // falls back to a default through the elvis operator.
    val activeTab = uiState.activeTab
    // hasWebContent is false both when there is no tab and when the tab is not a web page. It
    // disables reload, bookmark, find and print in one place.
    val hasWebContent = activeTab != null && activeTab.isWebPage
    // These flags belong only to this composable. They survive recomposition but reset when the
    // top bar leaves composition, and no caller can open these menus directly.
    var showMore by remember { mutableStateOf(false) }
    var showSplitMenu by remember { mutableStateOf(false) }
    // The focus flag comes from the ui state, not from the text field, so the state holder stays
    // the single source of truth for whether the pill is focused.
    val focused = uiState.isAddressBarFocused

    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(RemDimens.toolbarHeight)
            .padding(
                start = if (compact) 4.dp else 0.dp,
                end = 4.dp
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Whether Back is enabled is left to the ui state, which receives the possibly null active
        // tab.
        RemIconButton(
            icon = Icons.AutoMirrored.Outlined.ArrowBack,
            contentDescription = "Back",
            onClick = onBack,
            enabled = uiState.canNavigateBack(activeTab)
        )
        // Forward is left out entirely rather than shown disabled. The pill has weight 1f, so it
        // takes the freed width whenever forward history is empty.
        if (activeTab != null && activeTab.canGoForward) {
            RemIconButton(
                icon = Icons.AutoMirrored.Outlined.ArrowForward,
                contentDescription = "Forward",
                onClick = onForward
            )
        }
        // isLoading also requires hasWebContent. A non-web tab that reports loading therefore
        // shows Reload, not Stop, and the button is disabled for that tab anyway.
        val isLoading = activeTab != null && activeTab.isLoading && hasWebContent
        // The standalone reload or stop button exists only on wide layouts. MoreMenu receives
        // compact, isLoading and onReloadOrStop.
        if (!compact) {
            // The icon, label and meaning switch together. While loading, the same onReloadOrStop
            // callback acts as stop. Otherwise it acts as reload.
            RemIconButton(
                icon = if (isLoading) Icons.Outlined.Close else Icons.Outlined.Refresh,
                contentDescription = if (isLoading) "Stop loading" else "Reload",
                onClick = onReloadOrStop,
                enabled = hasWebContent
            )
        }

        // The arguments are positional, so their order must match AddressPill's parameter order.
        // The weight(1f) modifier makes the pill absorb all width the fixed-size buttons leave.
        AddressPill(
            activeTab,
            uiState.addressBarInput,
            focused,
            addressBarFocusRequester,
            onAddressBarChange,
            onAddressBarFocusChange,
            onSubmitAddressBar,
            onLeaveAddressBar,
            Modifier
                .weight(1f)
                .padding(horizontal = 4.dp),
            terminalAddress
        )

        // Computed once and shared by the toolbar star and by the compact More menu item, so the
        // two always agree.
        val bookmarked = uiState.isActiveTabBookmarked()
        // On compact layouts, which have no tab rail, the tab count button takes the bookmark
        // star's place. MoreMenu receives bookmarked and onToggleBookmark.
        if (compact) {
            // The badge counts every tab in uiState.tabs, not only the tabs of one pane.
            TabCountButton(
                uiState.tabs.size,
                onOpenTabSwitcher
            )
        } else {
            // Only wide layouts show the star. Its testTag matches the compact More menu's
            // bookmark item, and the two never exist at the same time.
            RemIconButton(
                icon = if (bookmarked) Icons.Filled.Star else Icons.Outlined.StarBorder,
                contentDescription = if (bookmarked) "Remove bookmark" else "Bookmark this page",
                onClick = onToggleBookmark,
                modifier = Modifier.testTag("bookmark_button"),
                enabled = hasWebContent,
                tint = if (bookmarked && hasWebContent) {
                    // The primary tint also requires hasWebContent. A bookmarked tab that is not a
                    // web page therefore looks the same as an unbookmarked one while the button is
                    // disabled.
                    MaterialTheme.colorScheme.primary
                } else {
                    Color.Unspecified
                }
            )
        }
        // The Box groups the More button with its menus, so the menus are placed relative to the
        // button rather than to the whole row.
        Box(contentAlignment = Alignment.TopStart) {
            RemIconButton(
                icon = Icons.Outlined.MoreHoriz,
                contentDescription = "More",
                onClick = { showMore = true },
                modifier = Modifier.testTag("more_button")
            )

            // Recomputed on every recomposition. Only extensions that are both enabled and have a
            // browser action reach MoreMenu, which lists them only on compact layouts.
            val actionExtensions = installedExtensions.filter { it.enabled && it.hasBrowserAction }
            // All the arguments are positional and most of them are same-typed () -> Unit lambdas.
            // Swapping two of them still compiles but wires a menu item to the wrong action, so
            // keep this order in step with MoreMenu's parameters.
            MoreMenu(
                showMore,
                { showMore = false },
                compact,
                hasWebContent,
                isLoading,
                bookmarked,
                onReloadOrStop,
                onToggleBookmark,
                // Without an active tab the menu treats the page as being in desktop mode.
                activeTab?.desktopMode ?: true,
                actionExtensions,
                onNewTab,
                onOpenTerminal,
                onCloseActiveTab,
                onOpenCommandPalette,
                onOpenBookmarks,
                onOpenDownloads,
                onOpenHistory,
                onFindInPage,
                onPrint,
                onScreenshot,
                onOpenExtensions,
                onOpenSettings,
                { showSplitMenu = true },
                onToggleDesktopMode,
                onTriggerExtensionAction
            )
            // Only one SplitMenu exists at a time, because the wide copy below is gated on the
            // opposite condition. Both share showSplitMenu. On compact layouts it opens from the
            // More menu's split callback and hangs off the More button.
            if (compact) {
                // Here the split menu shares the More button's Box, so it opens at the same anchor
                // after MoreMenu closes.
                SplitMenu(
                    showSplitMenu,
                    { showSplitMenu = false },
                    uiState,
                    onSelectLayout,
                    onSplit,
                    onSwapPanes,
                    onSetSplitPreset,
                    onClosePane
                )
            }
        }

        // On wide layouts the split control sits after the More button, with a little extra
        // padding on both sides.
        if (!compact) {
            Box(
                modifier = Modifier.padding(start = 4.dp, end = 2.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // The button shows isSplit as a selected style and only opens the menu. Layout
                // changes happen through SplitMenu's callbacks.
                SplitButton(
                    uiState.isSplit,
                    { showSplitMenu = true }
                )
                SplitMenu(
                    showSplitMenu,
                    { showSplitMenu = false },
                    uiState,
                    onSelectLayout,
                    onSplit,
                    onSwapPanes,
                    onSetSplitPreset,
                    onClosePane
                )
            }
        }
    }
}

/**
 * Renders the tab count as a small outlined badge inside a clickable square, with a spoken label
 * that gives the exact count.
 */
@Composable
internal fun TabCountButton(count: Int, onClick: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    val typo = MaterialTheme.typography
    val shape = MaterialTheme.shapes.medium
    // Examples: a count of 1 gives "1 open tab. Show tabs", and 3 gives "3 open tabs. Show tabs".
    // The label is not capped, so 150 tabs reads "150 open tabs" while the badge shows 99.
    val a11y = if (count == 1) "1 open tab. Show tabs" else "$count open tabs. Show tabs"
    val iconColor = cs.onSurfaceVariant
    // minimumInteractiveComponentSize keeps the touch target at the Material minimum even if
    // RemDimens.controlSize is smaller. Clipping before clickable keeps the ripple inside the
    // shape.
    Box(
        modifier = Modifier
            .minimumInteractiveComponentSize()
            .size(RemDimens.controlSize)
            .clip(shape)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { tabCountButtonDescription(a11y, this) }
            .testTag("tab_switcher_button"),
        contentAlignment = Alignment.Center
    ) {
        // The 22dp outlined square uses the same colour as the digits, so the badge reads as a
        // single icon.
        Box(
            modifier = Modifier
                .size(22.dp)
                .border(1.5.dp, iconColor, MaterialTheme.shapes.extraSmall),
            contentAlignment = Alignment.Center
        ) {
            // The badge shows at most two digits.
            Text(
                text = if (count > 99) "99" else "$count",
                color = iconColor,
                style = typo.labelSmall
            )
        }
    }
}

/**
 * Renders a pill with a layout glyph and the "Split" label, styled as selected while the view is
 * split.
 */
@Composable
internal fun SplitButton(isSplit: Boolean, onClick: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    val typo = MaterialTheme.typography
    val shape = MaterialTheme.shapes.medium
    // The content, container and border colours all switch on isSplit together. Changing only one
    // of them would leave the selected and normal styles mixed.
    val contentColor = if (isSplit) cs.onPrimaryContainer else cs.onSurface
    val containerColor = if (isSplit) cs.primaryContainer else cs.surface
    val border = if (isSplit) cs.primary else cs.outlineVariant
    // Modifier order matters here. The background and border are drawn before clickable, and
    // padding comes last, so the padded area is both filled and clickable.
    Row(
        modifier = Modifier
            .minimumInteractiveComponentSize()
            .height(36.dp)
            .clip(shape)
            .background(containerColor)
            .border(1.dp, border, shape)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics {
                contentDescription = "Split screen"
                // The selected semantics state lets accessibility services report whether split is
                // active, in addition to the colour change.
                splitButtonSelected(isSplit)
            }
            .testTag("split_button")
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The glyph is always the SPLIT_1X2 layout, whatever layout is current. It is a fixed
        // icon, not a preview of the current layout.
        LayoutGlyph(
            mode = LayoutMode.SPLIT_1X2,
            color = contentColor
        )
        Spacer(Modifier.width(8.dp))
        Text(text = "Split", color = contentColor, style = typo.labelLarge)
    }
}

// The MoreMenu dropdown lays out the overflow menu items and wires each one to its
// action, dismissing the menu before the action runs.
@Composable
private fun MoreMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    compact: Boolean,
    pageActionsEnabled: Boolean,
    isLoading: Boolean,
    isBookmarked: Boolean,
    onReloadOrStop: () -> Unit,
    onToggleBookmark: () -> Unit,
    desktopMode: Boolean,
    extensions: List<InstalledExtension>,
    onNewTab: () -> Unit,
    onNewTerminal: () -> Unit,
    onCloseActiveTab: () -> Unit,
    onOpenCommandPalette: () -> Unit,
    onOpenBookmarks: () -> Unit,
    onOpenDownloads: () -> Unit,
    onOpenHistory: () -> Unit,
    onFindInPage: () -> Unit,
    onPrint: () -> Unit,
    onTakeScreenshot: () -> Unit,
    onOpenExtensions: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenSplitView: () -> Unit,
    onToggleDesktopMode: () -> Unit,
    onTriggerExtensionAction: (String) -> Unit,
) {
    // Held in one lambda so all three separators in the menu look the same.
    val divider: @Composable () -> Unit = { HorizontalDivider() }
    RemDropdownMenu(expanded = expanded, onDismissRequest = onDismiss) {
        // These compact-only items replace the reload and bookmark toolbar buttons that wide
        // layouts show, and they follow the same loading and bookmark state.
        if (compact) {
            DropdownMenuItem(
                text = {
                    Text(stringResource(id = if (isLoading) R.string.action_stop else R.string.action_reload))
                },
                onClick = { onDismiss(); onReloadOrStop() },
                enabled = pageActionsEnabled,
                modifier = Modifier.testTag("menu_reload"),
            )
            // This item reuses the "bookmark_button" test tag of the wide-layout star. Only one of
            // the two is composed in a given layout.
            DropdownMenuItem(
                text = {
                    Text(
                        stringResource(
                            id = if (isBookmarked) R.string.action_remove_bookmark else R.string.action_add_bookmark
                        )
                    )
                },
                onClick = { onDismiss(); onToggleBookmark() },
                enabled = pageActionsEnabled,
                modifier = Modifier.testTag("bookmark_button"),
            )
            divider()
        }

        DropdownMenuItem(
            text = { Text(stringResource(id = R.string.action_new_tab)) },
            onClick = { onDismiss(); onNewTab() },
            trailingIcon = { Icon(Icons.Outlined.Add, contentDescription = null) },
            modifier = Modifier.testTag("menu_new_tab"),
        )
        DropdownMenuItem(
            text = { Text(stringResource(id = R.string.action_new_terminal)) },
            onClick = { onDismiss(); onNewTerminal() },
            trailingIcon = { Icon(Icons.Filled.Terminal, contentDescription = null) },
            modifier = Modifier.testTag("menu_new_terminal"),
        )
        // Close tab is not gated by pageActionsEnabled, so it stays available for non-web tabs and
        // when no page content is shown.
        DropdownMenuItem(
            text = { Text(stringResource(id = R.string.action_close_tab)) },
            onClick = { onDismiss(); onCloseActiveTab() },
            trailingIcon = { Icon(Icons.Outlined.Close, contentDescription = null) },
        )
        DropdownMenuItem(
            text = { Text(stringResource(id = R.string.action_command_palette)) },
            onClick = { onDismiss(); onOpenCommandPalette() },
            trailingIcon = { Icon(Icons.Outlined.Terminal, contentDescription = null) },
            modifier = Modifier.testTag("menu_command_palette"),
        )
        // Find and Print need web content, and are disabled through pageActionsEnabled when
        // hasWebContent is false.
        DropdownMenuItem(
            text = { Text(stringResource(id = R.string.action_find_in_page)) },
            onClick = { onDismiss(); onFindInPage() },
            enabled = pageActionsEnabled,
            trailingIcon = { Icon(Icons.Outlined.Search, contentDescription = null) },
            modifier = Modifier.testTag("menu_find_in_page"),
        )
        DropdownMenuItem(
            text = { Text(stringResource(id = R.string.action_print)) },
            onClick = { onDismiss(); onPrint() },
            enabled = pageActionsEnabled,
            trailingIcon = { Icon(Icons.Outlined.Print, contentDescription = null) },
            modifier = Modifier.testTag("menu_print"),
        )
        // Unlike Print, Screenshot is never disabled here. Its default callback in BrowserTopBar
        // does nothing.
        DropdownMenuItem(
            text = { Text(stringResource(id = R.string.action_screenshot)) },
            onClick = { onDismiss(); onTakeScreenshot() },
            trailingIcon = { Icon(Icons.Outlined.Screenshot, contentDescription = null) },
            modifier = Modifier.testTag("menu_screenshot"),
        )
        // The split entry appears only on compact layouts and shares the "split_button" tag with
        // the wide-layout SplitButton. It does not act directly: it sets showSplitMenu so the
        // compact SplitMenu opens.
        if (compact) {
            DropdownMenuItem(
                text = { Text(stringResource(id = R.string.action_split)) },
                onClick = { onDismiss(); onOpenSplitView() },
                modifier = Modifier.testTag("split_button"),
            )
        }
        divider()
        DropdownMenuItem(
            text = { Text(stringResource(id = R.string.action_bookmarks)) },
            onClick = { onDismiss(); onOpenBookmarks() },
            modifier = Modifier.testTag("menu_bookmarks"),
        )
        DropdownMenuItem(
            text = { Text(stringResource(id = R.string.action_history)) },
            onClick = { onDismiss(); onOpenHistory() },
            trailingIcon = { Icon(Icons.Outlined.History, contentDescription = null) },
            modifier = Modifier.testTag("menu_history"),
        )
        DropdownMenuItem(
            text = { Text(stringResource(id = R.string.action_downloads)) },
            onClick = { onDismiss(); onOpenDownloads() },
            trailingIcon = { Icon(Icons.Outlined.FileDownload, contentDescription = null) },
            modifier = Modifier.testTag("menu_downloads"),
        )

        DropdownMenuItem(
            text = { Text(stringResource(id = R.string.action_extensions)) },
            onClick = { onDismiss(); onOpenExtensions() },
            modifier = Modifier.testTag("menu_extensions"),
        )
        // Extension actions are listed only on compact layouts, indented under the Extensions
        // item. An empty list adds no rows.
        if (compact) {
            extensions.forEach { ext ->
                val trigger = remember(onTriggerExtensionAction, ext) {
                    { onTriggerExtensionAction(ext.id) }
                }
                // remember is keyed on both the callback and the extension, so a reordered or
                // changed list never reuses another extension's cached lambda. Dismissal still
                // runs before the trigger.
                ExtensionMenuItem(
                    extension = ext,
                    onClick = { onDismiss(); trigger() },
                    modifier = Modifier.padding(start = 12.dp),
                )
            }
        }

        divider()
        // The check mark shows whenever desktopMode is true. With no active tab the caller passes
        // true, so the item shows as checked.
        DropdownMenuItem(
            text = { Text(stringResource(id = R.string.action_desktop_mode)) },
            onClick = { onDismiss(); onToggleDesktopMode() },
            trailingIcon = {
                if (desktopMode) {
                    Icon(Icons.Outlined.Check, contentDescription = null)
                }
            },
        )
        // Settings is the last item and is never disabled.
        DropdownMenuItem(
            text = { Text(stringResource(id = R.string.action_settings)) },
            onClick = { onDismiss(); onOpenSettings() },
            trailingIcon = { Icon(Icons.Outlined.Settings, contentDescription = null) },
            modifier = Modifier.testTag("menu_settings"),
        )
    }
}
