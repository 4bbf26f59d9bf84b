package com.evratra.rembrowse.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Print
import androidx.compose.material.icons.outlined.Screenshot
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Terminal
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.evratra.rembrowse.R
import com.evratra.rembrowse.model.InstalledExtension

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
    // The divider is held as a composable lambda so the same separator can be placed between
    // sections. The one after the compact block is drawn only when that block is.
    val divider: @Composable () -> Unit = { HorizontalDivider() }
    RemDropdownMenu(expanded = expanded, onDismissRequest = onDismiss) {
        // Reload/stop and the bookmark toggle appear in this menu only when compact is true. They
        // stay disabled while pageActionsEnabled is false.
        if (compact) {
            // The label switches between Stop and Reload on isLoading, but both go through the one
            // onReloadOrStop callback, which has to tell the two cases apart itself.
            DropdownMenuItem(
                text = {
                    Text(stringResource(id = if (isLoading) R.string.action_stop else R.string.action_reload))
                },
                onClick = { onDismiss(); onReloadOrStop() },
                enabled = pageActionsEnabled,
                modifier = Modifier.testTag("menu_reload"),
            )
            // The label follows isBookmarked, and onToggleBookmark flips the state either way.
            // This row keeps the "bookmark_button" test tag.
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
        // Find in page and print follow pageActionsEnabled, the same flag that gates the compact
        // page actions.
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
        DropdownMenuItem(
            text = { Text(stringResource(id = R.string.action_screenshot)) },
            onClick = { onDismiss(); onTakeScreenshot() },
            trailingIcon = { Icon(Icons.Outlined.Screenshot, contentDescription = null) },
            modifier = Modifier.testTag("menu_screenshot"),
        )
        if (compact) {
            // Split view is reachable from this menu only in compact mode.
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
        if (compact) {
            // Each extension's trigger is remembered, keyed on the callback and the extension, so
            // the lambda capturing ext.id is rebuilt only when one of them changes. An empty list
            // adds no rows, and the 12dp start padding sets these rows under the Extensions entry.
            extensions.forEach { ext ->
                val trigger = remember(onTriggerExtensionAction, ext) {
                    { onTriggerExtensionAction(ext.id) }
                }
                ExtensionMenuItem(
                    extension = ext,
                    onClick = { onDismiss(); trigger() },
                    modifier = Modifier.padding(start = 12.dp),
                )
            }
        }

        divider()
        DropdownMenuItem(
            text = { Text(stringResource(id = R.string.action_desktop_mode)) },
            onClick = { onDismiss(); onToggleDesktopMode() },
            trailingIcon = {
                if (desktopMode) {
                    Icon(Icons.Outlined.Check, contentDescription = null)
                }
            },
        )
        DropdownMenuItem(
            text = { Text(stringResource(id = R.string.action_settings)) },
            onClick = { onDismiss(); onOpenSettings() },
            trailingIcon = { Icon(Icons.Outlined.Settings, contentDescription = null) },
            modifier = Modifier.testTag("menu_settings"),
        )
    }
}
