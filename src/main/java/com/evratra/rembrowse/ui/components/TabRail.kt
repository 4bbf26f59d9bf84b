/*
 * Builds the side rail used on wide layouts and its tiles. TabRail turns its id-based callbacks
 * into tab-based lambdas and hands them, with the state and drag state, to ItemContent, which is
 * called for each index of the lazy tab list. The small callback classes each bind one tab to a
 * handler. Bookmarks and extension actions are drawn below as fixed tiles, and each tile keeps its
 * own open flag for a secondary-click menu. RailTabItem combines a drag source that reports a pane
 * drop target on release with click selection and a context menu whose pane entries depend on the
 * pane count.
 */
package com.evratra.rembrowse.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Extension
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.evratra.rembrowse.model.BookmarkItem
import com.evratra.rembrowse.model.BrowserTab
import com.evratra.rembrowse.model.BrowserUiState
import com.evratra.rembrowse.model.DropZone
import com.evratra.rembrowse.model.InstalledExtension
import com.evratra.rembrowse.model.PaneDropTarget
import com.evratra.rembrowse.ui.theme.RemDimens

/** Binds one tab to the rail's select handler. */
internal class SelectTabCallback(private val onSelectTab: (BrowserTab) -> Unit, private val tab: BrowserTab) : () -> Unit {
    /**
     * Takes no argument, because the tab is fixed when the object is built.
     */
    override fun invoke() = onSelectTab(tab)
}

/** Binds one tab to the rail's close handler. */
internal class CloseTabCallback(private val onCloseTab: (BrowserTab) -> Unit, private val tab: BrowserTab) : () -> Unit {
    override fun invoke() = onCloseTab(tab)
}

/** Binds one tab to the rail's close-others handler. */
internal class CloseOtherTabsCallback(private val onCloseOtherTabs: (BrowserTab) -> Unit, private val tab: BrowserTab) : () -> Unit {
    override fun invoke() = onCloseOtherTabs(tab)
}

/** Binds one tab to the rail's open-in-pane handler, so a menu entry supplies only the pane. */
internal class AssignTabToPaneCallback(
    private val onAssignTabToPane: (BrowserTab, Int) -> Unit,
    private val tab: BrowserTab,
) : (Int) -> Unit {
    /**
     * The caller supplies only the pane index. The call passes the tab first, which is the reverse
     * of TabRail's (paneIndex, tabId) order.
     */
    override fun invoke(paneIndex: Int) = onAssignTabToPane(tab, paneIndex)
}

/**
 * The left rail on wide layouts: the tab switcher toggle and new tab, the open tabs, bookmarks and
 * the extensions with a toolbar action.
 */
@Composable
fun TabRail(
    state: BrowserUiState,
    onToggleSwitcher: () -> Unit,
    onSelect: (tabId: String) -> Unit,
    onClose: (tabId: String) -> Unit,
    onCloseOthers: (tabId: String) -> Unit,
    onAssignTabToPane: (paneIndex: Int, tabId: String) -> Unit,
    onClosePane: (paneIndex: Int) -> Unit,
    onDropTabOnPane: (tabId: String, paneIndex: Int, zone: DropZone) -> Unit,
    onNewTab: () -> Unit,
    onOpenBookmark: (url: String) -> Unit,
    onOpenBookmarkNewTab: (url: String) -> Unit,
    onRemoveBookmark: (id: String) -> Unit,
    tabDragState: TabDragState,
    extensions: List<InstalledExtension>,
    activePopupExtensionId: String?,
    onExtensionAction: (extensionId: String) -> Unit,
    onManageExtensions: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val tabs = state.tabs
    // The pane lambda swaps the order back: for tab t and pane 1 it calls onAssignTabToPane(1,
    // t.id).
    val itemContent = ItemContent(
        tabs,
        state,
        { onSelect(it.id) },
        { onClose(it.id) },
        { onCloseOthers(it.id) },
        { tab, pane -> onAssignTabToPane(pane, tab.id) },
        onClosePane,
        tabDragState,
        onDropTabOnPane,
    )
    // The column is fixed to the rail width and spans the full height. Its children are centered
    // horizontally.
    Column(
        modifier = modifier
            .width(RemDimens.railWidth)
            .fillMaxHeight()
            .testTag("tab_rail"),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        RemIconButton(Icons.Outlined.GridView, "Show tabs", onToggleSwitcher, Modifier.testTag("rail_tab_switcher"))
        RemIconButton(Icons.Outlined.Add, "New tab", onNewTab, Modifier.testTag("rail_new_tab"))
        RailDivider()
        // weight(1f) gives the tab list all the height left after the fixed controls, so the
        // bookmarks and extensions stay below it and only the tabs scroll.
        LazyColumn(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
            // Keys come from each tab's id through the given lambda, which casts each element to
            // BrowserTab.
            items(
                tabs.size,
                key = ItemKeyLookup({ (it as BrowserTab).id }, tabs),
                contentType = ItemContentTypeLookup(NoContentType, tabs),
            ) { index -> itemContent(this, index) }
        }
        // The bookmark section and its divider appear only when at least one bookmark exists.
        if (state.bookmarks.isNotEmpty()) {
            RailDivider()
            state.bookmarks.forEach { bookmark ->
                RailBookmark(bookmark, onOpenBookmark, onOpenBookmarkNewTab, onRemoveBookmark)
            }
        }
        RailDivider()
        // Only extensions that are enabled and have a browser action get a tile. The one whose
        // popup is open is tinted and marked selected for accessibility.
        extensions.filter { it.enabled && it.hasBrowserAction }.forEach { ext ->
            Box(contentAlignment = Alignment.TopEnd) {
                Box(
                    Modifier
                        .size(RemDimens.controlSize)
                        .clip(MaterialTheme.shapes.medium)
                        .background(if (ext.id == activePopupExtensionId) MaterialTheme.colorScheme.surfaceContainerHighest else Color.Transparent)
                        .clickable(role = Role.Button) { onExtensionAction(ext.id) }
                        .semantics { contentDescription = ext.name; selected = ext.id == activePopupExtensionId }
                        .testTag("rail_extension_${ext.id}"),
                    contentAlignment = Alignment.Center,
                ) { ExtensionIcon(ext.icon) }
                // The badge sits over the tile's top-end corner and is drawn only when the text is
                // non-null and not whitespace-only.
                ext.badgeText?.takeIf { it.isNotBlank() }?.let {
                    ExtensionBadge(it, ext.badgeBackgroundColor, ext.badgeTextColor)
                }
            }
        }
        RemIconButton(Icons.Outlined.Extension, "Manage extensions", onManageExtensions, Modifier.testTag("rail_manage_extensions"))
    }
}

/** A pinned bookmark tile: opens on click, offers new tab and removal on a secondary click. */
@Composable
private fun RailBookmark(
    bookmark: BookmarkItem,
    onOpenBookmark: (String) -> Unit,
    onOpenBookmarkNewTab: (String) -> Unit,
    onRemoveBookmark: (String) -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    // The colors come from the current scheme. Only the container, border and icon values are read
    // in this function.
    val colors = PinnedShelfColors(scheme.surfaceContainer, scheme.outlineVariant, scheme.onSurfaceVariant, scheme.primary)
    // Each bookmark tile keeps its own menu flag, remembered at its place in the composition.
    var menuOpen by remember { mutableStateOf(false) }
    Box {
        Box(
            Modifier
                .padding(vertical = 2.dp)
                .size(RemDimens.controlSize)
                .clip(MaterialTheme.shapes.medium)
                .background(colors.container)
                .border(1.dp, colors.border, MaterialTheme.shapes.medium)
                .clickable(role = Role.Button) { onOpenBookmark(bookmark.url) }
                .contextMenuTrigger { menuOpen = true }
                .semantics { contentDescription = bookmark.title }
                .testTag("rail_bookmark_${bookmark.id}"),
            contentAlignment = Alignment.Center,
        ) { SiteIcon(bookmark.url, bookmark.title, tint = colors.icon) }
        // Each item closes the menu before it calls the handler.
        RemDropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
            DropdownMenuItem(text = { Text("Open in new tab") }, onClick = { menuOpen = false; onOpenBookmarkNewTab(bookmark.url) })
            DropdownMenuItem(text = { Text("Remove bookmark") }, onClick = { menuOpen = false; onRemoveBookmark(bookmark.id) })
        }
    }
}

/**
 * One open tab on the rail: selects on click, is dragged onto a pane after a long press, and
 * offers close, close others, open in pane and close pane on a secondary click.
 */
@Composable
internal fun RailTabItem(
    tab: BrowserTab,
    active: Boolean,
    inPane: Boolean,
    currentPaneCount: Int,
    onSelect: () -> Unit,
    onClose: () -> Unit,
    onCloseOthers: () -> Unit,
    onOpenInPane: (Int) -> Unit,
    onClosePane: () -> Unit,
    dragState: TabDragState,
    onDrop: (PaneDropTarget) -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    // The pointer icon claim comes from the composition local. The claimant is remembered for that
    // claim and applied by claimsPointerIcon below.
    val claim = LocalChromePointerIconClaim.current
    val claimant = rememberPointerIconClaimant(claim)
    var menuOpen by remember { mutableStateOf(false) }
    Box {
        Box(
            Modifier
                .padding(vertical = 2.dp)
                .size(RemDimens.controlSize)
                .clip(MaterialTheme.shapes.medium)
                .background(
                    when {
                        // Being active takes precedence over being in a pane, so an active tab
                        // that is in a pane uses primaryContainer.
                        active -> scheme.primaryContainer
                        inPane -> scheme.surfaceContainerHighest
                        else -> Color.Transparent
                    },
                )
                .claimsPointerIcon(claim, claimant)
                .tabDragSource(tab.id, dragState, onDragStart = { menuOpen = false }) { position ->
                    // The target is read at the release point, then the drag ends.
                    dragState.moveTo(position)
                    // Starting a drag closes the menu. At release, finish's result goes to onDrop
                    // only when it is non-null, so a release with no target calls nothing.
                    dragState.finish()?.let(onDrop)
                }
                .clickable(role = Role.Button, onClick = onSelect)
                .contextMenuTrigger { menuOpen = true }
                .semantics { contentDescription = tab.displayTitle; selected = active }
                .testTag("rail_tab_${tab.id}"),
            contentAlignment = Alignment.Center,
        ) {
            // The icon tint follows the active state, so it contrasts with the tile background
            // chosen above.
            SiteIcon(
                tab.url,
                tab.displayTitle,
                isNewTabPage = tab.isNewTabPage,
                tint = if (active) scheme.onPrimaryContainer else scheme.onSurfaceVariant,
            )
        }
        RemDropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
            DropdownMenuItem(text = { Text("Close tab") }, onClick = { menuOpen = false; onClose() })
            DropdownMenuItem(text = { Text("Close other tabs") }, onClick = { menuOpen = false; onCloseOthers() })
            // Pane entries appear only when there is more than one pane. For example, 3 panes give
            // "Open in pane 1" to "Open in pane 3", which pass indices 0 to 2.
            if (currentPaneCount > 1) {
                repeat(currentPaneCount) { pane ->
                    DropdownMenuItem(text = { Text("Open in pane ${pane + 1}") }, onClick = { menuOpen = false; onOpenInPane(pane) })
                }
                // Close pane is offered only for a tab shown in a pane, and only within the
                // multi-pane case.
                if (inPane) {
                    DropdownMenuItem(text = { Text("Close pane") }, onClick = { menuOpen = false; onClosePane() })
                }
            }
        }
    }
}
