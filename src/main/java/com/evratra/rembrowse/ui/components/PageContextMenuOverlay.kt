/*
 * Draws a page's context menu as a dropdown anchored at the press point, turning the sections from
 * pageMenuSections into divider-separated groups of items whose labels come from a fixed
 * action-to-text mapping. The dropdown is always expanded while composed, so whether it shows
 * depends only on menu being non-null and matching the tab; onDismiss and onAction just report to
 * the caller.
 */
package com.evratra.rembrowse.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.evratra.rembrowse.model.BrowserTab
import com.evratra.rembrowse.model.PageContextMenu
import com.evratra.rembrowse.model.PageMenuAction
import com.evratra.rembrowse.model.pageMenuSections
import kotlin.math.roundToInt

/**
 * The page's context menu over the tile showing [tab], opened where the page reported the press.
 * Its entries come from [pageMenuSections]; choosing one goes to [onAction], which also closes the
 * menu. Nothing is drawn while [menu] is null or belongs to another tab.
 */
@Composable
fun BoxScope.PageContextMenuOverlay(
    menu: PageContextMenu?,
    tab: BrowserTab,
    canOpenInNewPane: Boolean,
    isBookmarked: Boolean,
    onAction: (PageMenuAction) -> Unit,
    onDismiss: () -> Unit,
) {
    // Each tile runs this overlay, and the tab check means only the tile whose tab opened the menu
    // draws it.
    if (menu == null || menu.tabId != tab.id) return
    // Sections are recomputed on every recomposition from the menu, the tab and the pane flag;
    // nothing is remembered.
    val sections = pageMenuSections(menu, tab, canOpenInNewPane)
    // A zero-size anchor at the press point (pixels in the tile) hosts the menu.
    Box(
        Modifier
            .offset { IntOffset((menu.x ?: 0f).roundToInt(), (menu.y ?: 0f).roundToInt()) }
            .size(0.dp),
    ) {
        // expanded is fixed at true because visibility is decided entirely by the early return
        // above.
        RemDropdownMenu(
            expanded = true,
            onDismissRequest = onDismiss,
            modifier = Modifier.testTag("page_context_menu"),
        ) {
            // A divider goes before every section except the first, so three sections give two
            // dividers; an empty section would still add its divider.
            sections.forEachIndexed { index, section ->
                if (index > 0) HorizontalDivider()
                // Disabled entries still appear, only greyed out, and each test tag is the enum
                // name lowercased, so COPY_LINK becomes page_menu_copy_link.
                section.forEach { entry ->
                    DropdownMenuItem(
                        text = { Text(pageMenuLabel(entry.action, isBookmarked)) },
                        onClick = { onAction(entry.action) },
                        enabled = entry.enabled,
                        modifier = Modifier.testTag("page_menu_${entry.action.name.lowercase()}"),
                    )
                }
            }
        }
    }
}

/**
 * Used as an expression with no else branch, this when must name every action, so a new action
 * does not compile until it gets a label here.
 */
private fun pageMenuLabel(action: PageMenuAction, isBookmarked: Boolean): String = when (action) {
    PageMenuAction.OPEN_LINK_IN_NEW_TAB -> "Open link in new tab"
    PageMenuAction.OPEN_LINK_IN_SPLIT -> "Open link in new pane"
    PageMenuAction.COPY_LINK -> "Copy link address"
    PageMenuAction.COPY_LINK_TEXT -> "Copy link text"
    PageMenuAction.OPEN_MEDIA_IN_NEW_TAB -> "Open media in new tab"
    PageMenuAction.COPY_IMAGE -> "Copy image"
    PageMenuAction.COPY_MEDIA_ADDRESS -> "Copy media address"
    PageMenuAction.BACK -> "Back"
    PageMenuAction.FORWARD -> "Forward"
    PageMenuAction.RELOAD -> "Reload"
    // Only BOOKMARK depends on isBookmarked, and its label names what a click would do.
    PageMenuAction.BOOKMARK -> if (isBookmarked) "Remove bookmark" else "Bookmark this page"
    PageMenuAction.COPY_PAGE_ADDRESS -> "Copy page address"
    PageMenuAction.FIND_IN_PAGE -> "Find in page"
    PageMenuAction.PRINT -> "Print"
    PageMenuAction.SCREENSHOT -> "Screenshot"
}
