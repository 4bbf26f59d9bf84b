/*
 * Renders the browser's extensions UI in Compose: a three-tab panel (installed extensions, a
 * Firefox Add-ons catalog search, and installing from a link or a file), a dialog that hosts an
 * extension's popup page, and a permission prompt for installs, updates and optional permissions.
 * Data arrives as parameters such as ExtensionsUiState, ExtensionPopupState and
 * ExtensionInstallPrompt, and every user action leaves through callbacks. Local state is limited
 * to small UI details: the typed link, the extension awaiting removal and the popup's first-frame
 * wait. ExtensionsPanel chooses a tab body from the selected tab and puts a status banner above
 * it, and the tab bodies share EmptyState and the card rows. ExtensionPopupDialog clamps the
 * page's reported size, keeps the card invisible until it is ready, and calls PlaceDialogWindow to
 * either center the window or pin it beside the rail.
 */
package com.evratra.rembrowse.ui.components

import android.graphics.Bitmap
import android.view.Gravity
import android.view.WindowManager
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Extension
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.compose.foundation.Image
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.material3.ColorScheme
import coil.compose.AsyncImage
import com.evratra.rembrowse.model.AmoAddon
import com.evratra.rembrowse.model.ExtensionInstallPrompt
import com.evratra.rembrowse.model.ExtensionPopupState
import com.evratra.rembrowse.model.ExtensionPromptKind
import com.evratra.rembrowse.model.ExtensionsTab
import com.evratra.rembrowse.model.ExtensionsUiState
import com.evratra.rembrowse.model.InstalledExtension
import com.evratra.rembrowse.ui.theme.RemDimens
import kotlinx.coroutines.delay
import java.util.Locale

// Margin around the popup surface that leaves room for its shadow.
private val PopupShadowMargin = 8.dp
/**
 * Frame width used while the popup has not reported contentWidth; once it reports one, the clamped
 * reported value replaces this.
 */
private val PopupDefaultWidth: Dp = 420.dp
// Page height used until the popup reports its own size.
private val PopupDefaultPageHeight: Dp = 540.dp
/**
 * Clamp bounds for a reported page width: a value below 200 is raised to 200.dp, a value above 800
 * is cut to 800.dp, and anything in between passes through unchanged.
 */
private val PopupMinWidth: Dp = 200.dp
private val PopupMaxWidth: Dp = 800.dp
/**
 * Clamp bounds for a reported page height, applied to the page area only; the header row and
 * divider drawn above the page add to the card's total height.
 */
private val PopupMinPageHeight: Dp = 160.dp
private val PopupMaxPageHeight: Dp = 600.dp

/**
 * The Extensions panel: a tab row over the installed list, the Firefox Add-ons
 * catalog and installation from a file or link. It is a stateless view over
 * [uiState]; every interaction goes through [actions].
 */
@Composable
fun ExtensionsPanel(
    uiState: ExtensionsUiState,
    actions: ExtensionsPanelActions,
    modifier: Modifier = Modifier,
) {
    val colors = MaterialTheme.colorScheme

    // The selected index is derived from the state's tab so a programmatic tab
    // switch (e.g. the empty-state "Browse Firefox Add-ons" action) stays in sync.
    val tabs = listOf(
        ExtensionsTab.INSTALLED to "Installed",
        ExtensionsTab.DISCOVER_AMO to "Firefox Add-ons",
        ExtensionsTab.INSTALL_XPI to "From file",
    )
    // indexOfFirst returns -1 when no pair matches uiState.selectedTab; coercing to 0 keeps
    // positions[selectedIndex] in the indicator within bounds and highlights the first tab
    // instead.
    val selectedIndex = tabs.indexOfFirst { it.first == uiState.selectedTab }.coerceAtLeast(0)

    Column(modifier = modifier.testTag("extensions_panel")) {
        TabRow(
            selectedTabIndex = selectedIndex,
            containerColor = Color.Transparent,
            contentColor = colors.primary,
            indicator = { positions ->
                TabRowDefaults.SecondaryIndicator(
                    modifier = Modifier.tabIndicatorOffset(positions[selectedIndex]),
                    color = colors.primary,
                )
            },
            divider = { HorizontalDivider(color = colors.outlineVariant) },
        ) {
            // Each tab's test tag comes from the lowercased enum name, so DISCOVER_AMO yields
            // extensions_tab_discover_amo. A click only reports the tab through onSelectTab, and
            // the highlight moves once the new state comes back in uiState.
            tabs.forEach { (tab, label) ->
                Tab(
                    selected = uiState.selectedTab == tab,
                    onClick = { actions.onSelectTab(tab) },
                    modifier = Modifier.testTag("extensions_tab_${tab.name.lowercase()}"),
                    selectedContentColor = colors.primary,
                    unselectedContentColor = colors.onSurfaceVariant,
                    text = { Text(label) },
                )
            }
        }

        // Sits between the tab row and the tab body on every tab. It renders nothing when both
        // messages are null or blank, and its dismiss goes to actions.onClearMessages.
        StatusBanner(
            statusMessage = uiState.statusMessage,
            errorMessage = uiState.errorMessage,
            onDismiss = actions.onClearMessages,
        )

        // weight(1f) gives the tab body whatever height the tab row and banner leave, so the lists
        // inside it scroll within the space the caller's modifier gives the panel.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(top = 16.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The Installed callbacks translate between InstalledExtension objects and ids: the
            // enable and open actions pass extension.id, onUninstall already takes an id, and the
            // empty-state browse action reuses onSelectTab to jump to the catalog tab.
            when (uiState.selectedTab) {
                ExtensionsTab.INSTALLED -> InstalledExtensionsList(
                    extensions = uiState.installedExtensions,
                    onSetEnabled = { extension, enabled -> actions.onSetEnabled(extension.id, enabled) },
                    onUninstall = actions.onUninstall,
                    onOpenAction = { extension -> actions.onOpenAction(extension.id) },
                    onBrowse = { actions.onSelectTab(ExtensionsTab.DISCOVER_AMO) },
                )
                ExtensionsTab.DISCOVER_AMO -> DiscoverAmoTab(
                    state = uiState,
                    onSearchQueryChange = actions.onSearchQueryChange,
                    onSubmitSearch = actions.onSubmitSearch,
                    onInstallAddon = actions.onInstallAddon,
                )
                // Only the install flag is passed down. The link text lives inside InstallXpiTab,
                // so switching to another tab removes it from composition and clears whatever was
                // typed.
                ExtensionsTab.INSTALL_XPI -> InstallXpiTab(
                    isInstalling = uiState.isInstalling,
                    onInstallUri = actions.onInstallUri,
                    onPickLocalXpi = actions.onPickLocalXpi,
                )
            }
        }
    }
}

// -- Install from file or link -------------------------------------------

@Composable
private fun InstallXpiTab(
    isInstalling: Boolean,
    onInstallUri: (String) -> Unit,
    onPickLocalXpi: () -> Unit,
) {
    // Offers two routes to an install: a typed link sent through onInstallUri, and a file chooser
    // started through onPickLocalXpi. Both are disabled while isInstalling is true.
    val colors = MaterialTheme.colorScheme
    val typography = MaterialTheme.typography
    // Plain remember, not rememberSaveable, so the typed link is lost on a configuration change or
    // when the tab leaves composition. The text reaches onInstallUri exactly as typed, without
    // trimming.
    var url by remember { mutableStateOf("") }

    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("From a link", style = typography.titleSmall)
        // The Done key repeats the button's enabled check because the keyboard action fires
        // regardless of the button's state. A blank or whitespace-only link, or a running install,
        // makes it do nothing.
        OutlinedTextField(
            value = url,
            onValueChange = { url = it },
            singleLine = true,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("xpi_url_input"),
            label = { Text("Add-on link") },
            placeholder = { Text("https://") },
            supportingText = { Text("Link to a .xpi file") },
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Uri,
                imeAction = ImeAction.Done,
            ),
            keyboardActions = KeyboardActions(onDone = {
                if (!isInstalling && url.isNotBlank()) onInstallUri(url)
            }),
        )
        // onClick needs no guard of its own: a disabled button ignores clicks, and enabled
        // requires a non-blank link and no install in progress. The label reads Installing… for
        // the whole install.
        PrimaryDialogButton(
            label = if (isInstalling) "Installing…" else "Install from link",
            enabled = !isInstalling && url.isNotBlank(),
            onClick = { onInstallUri(url) },
        )

        Spacer(modifier = Modifier.height(8.dp))
        HorizontalDivider(color = colors.outlineVariant)
        Spacer(modifier = Modifier.height(8.dp))

        Text("From this device", style = typography.titleSmall)
        Text(
            "Choose a Mozilla-signed .xpi file you have already downloaded.",
            color = colors.onSurfaceVariant,
            style = typography.bodyMedium,
        )
        // The file route has no text requirement, so only a running install blocks it.
        OutlinedButton(
            onClick = onPickLocalXpi,
            enabled = !isInstalling,
        ) {
            Text("Choose file")
        }
    }
}

// -- Status banner -------------------------------------------------------

@Composable
private fun StatusBanner(
    statusMessage: String?,
    errorMessage: String?,
    onDismiss: () -> Unit,
) {
    // Shows a single dismissible message row; it never shows the error and the status at the same
    // time.
    val colors = MaterialTheme.colorScheme
    val typography = MaterialTheme.typography
    // An error takes precedence over the status message. Blank values are
    // treated as absent so an empty string never renders a stray row.
    val isError = !errorMessage.isNullOrBlank()
    // For example, errorMessage "" with statusMessage "Saved" shows Saved in success styling. The
    // else branch returns from the composable before any UI is emitted.
    val message: String = when {
        !errorMessage.isNullOrBlank() -> errorMessage
        !statusMessage.isNullOrBlank() -> statusMessage
        else -> return
    }

    // A polite live region makes accessibility services announce a new message after their current
    // speech instead of interrupting it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (isError) colors.errorContainer else colors.surfaceContainerHigh)
            .semantics { liveRegion = LiveRegionMode.Polite }
            .padding(start = 16.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the error icon gets a content description; the success check is left decorative
        // because the message text follows it.
        Icon(
            imageVector = if (isError) Icons.Outlined.ErrorOutline else Icons.Outlined.CheckCircle,
            contentDescription = if (isError) "Error" else null,
            tint = if (isError) colors.onErrorContainer else colors.primary,
            modifier = Modifier.size(18.dp),
        )
        Spacer(modifier = Modifier.width(12.dp))
        Text(
            text = message,
            color = if (isError) colors.onErrorContainer else colors.onSurface,
            style = typography.bodyMedium,
            modifier = Modifier
                .weight(1f)
                .padding(vertical = 8.dp),
        )
        // Dismiss only calls back. The row disappears once the caller's state no longer holds a
        // non-blank message.
        RemIconButton(
            icon = Icons.Outlined.Close,
            contentDescription = "Dismiss message",
            onClick = onDismiss,
            tint = if (isError) colors.onErrorContainer else colors.onSurfaceVariant,
            size = 18.dp,
        )
    }
}

// -- Empty state ---------------------------------------------------------

@Composable
private fun EmptyState(
    title: String,
    message: String,
    actionLabel: String? = null,
    onAction: () -> Unit = {},
) {
    // Shared centered placeholder for the Installed and catalog tabs. The action button appears
    // only when actionLabel is non-null, and onAction defaults to doing nothing.
    val colors = MaterialTheme.colorScheme
    val typography = MaterialTheme.typography

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            imageVector = Icons.Outlined.Extension,
            contentDescription = null,
            tint = colors.onSurfaceVariant,
            modifier = Modifier.size(32.dp),
        )
        Spacer(modifier = Modifier.height(12.dp))
        Text(
            text = title,
            style = typography.titleMedium,
            textAlign = TextAlign.Center,
        )
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = message,
            color = colors.onSurfaceVariant,
            style = typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
        if (actionLabel != null) {
            Spacer(modifier = Modifier.height(16.dp))
            PrimaryDialogButton(
                label = actionLabel,
                onClick = onAction,
            )
        }
    }
}

/**
 * A dialog showing an extension's popup page. The page's reported size, clamped
 * to the popup limits, sizes the frame; until then defaults are used.
 */
@Composable
fun ExtensionPopupDialog(
    popup: ExtensionPopupState,
    onDismiss: () -> Unit,
    popupContent: @Composable (Modifier) -> Unit,
    icon: Bitmap? = null,
    anchorToRail: Boolean = false,
) {
    val colors = MaterialTheme.colorScheme

    // Reported sizes are read as dp. For example, contentWidth 150 gives 200.dp, 1000 gives 800.dp
    // and null gives the 420.dp default. The Surface then adds PopupShadowMargin on each side, so
    // the window is 16.dp wider than the card.
    val contentWidth = popup.contentWidth?.let { width ->
        width.dp.coerceIn(PopupMinWidth, PopupMaxWidth)
    } ?: PopupDefaultWidth
    // The height clamp covers only the page area handed to popupContent: contentHeight 100 becomes
    // 160.dp, 900 becomes 600.dp, and null falls back to 540.dp.
    val pageHeight = popup.contentHeight?.let { height ->
        height.dp.coerceIn(PopupMinPageHeight, PopupMaxPageHeight)
    } ?: PopupDefaultPageHeight

    // Keep the surface transparent until the page reports its size or 700 ms
    // have passed for this session.
    var waitedForFirstFrame by remember(popup.sessionId) { mutableStateOf(false) }
    // Keyed on sessionId, so a new popup session both resets the remembered flag above and
    // restarts the 700 ms timer. Leaving composition cancels the pending delay.
    LaunchedEffect(popup.sessionId) {
        delay(700)
        waitedForFirstFrame = true
    }
    // Only contentWidth is checked, so a reported width alone reveals the card even while
    // contentHeight is still null and the default height applies.
    val isReadyToShow = waitedForFirstFrame || popup.contentWidth != null

    // usePlatformDefaultWidth = false lets the Surface's own width decide the window width instead
    // of the platform's standard dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        // Must run inside the Dialog content, where LocalView belongs to the dialog's window;
        // anywhere else, the cast in PlaceDialogWindow finds no DialogWindowProvider.
        PlaceDialogWindow(anchored = anchorToRail)
        // Alpha hides the card without removing it, so the page keeps composing and can report its
        // size while it is still invisible.
        Surface(
            modifier = Modifier
                .padding(PopupShadowMargin)
                .width(contentWidth)
                .alpha(if (isReadyToShow) 1f else 0f)
                .testTag("extension_popup"),
            shape = MaterialTheme.shapes.large,
            color = colors.surface,
            contentColor = colors.onSurface,
            border = BorderStroke(1.dp, colors.outlineVariant),
            shadowElevation = 12.dp,
        ) {
            ExtensionPopupContent(
                state = popup,
                pageHeight = pageHeight,
                icon = icon,
                colors = colors,
                onDismiss = onDismiss,
                popupContent = popupContent,
            )
        }
    }
}

// -- Installed tab -------------------------------------------------------

@Composable
private fun InstalledExtensionsList(
    extensions: List<InstalledExtension>,
    onSetEnabled: (InstalledExtension, Boolean) -> Unit,
    onUninstall: (String) -> Unit,
    onOpenAction: (InstalledExtension) -> Unit,
    onBrowse: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // The extension awaiting removal confirmation, if any.
    val pendingRemoval = remember { mutableStateOf<InstalledExtension?>(null) }
    // pendingRemoval is kept as a MutableState object so it can be handed to
    // InstalledExtensionCard, while toRemove reads and writes the same value here. Any non-null
    // value opens the confirmation dialog below.
    var toRemove by pendingRemoval

    // With no extensions, the early return skips both the list and the confirmation dialog.
    if (extensions.isEmpty()) {
        // Empty state pointing at the Firefox Add-ons tab.
        EmptyState(
            title = "No extensions yet",
            message = "Add content blockers, password managers and more from Firefox Add-ons.",
            actionLabel = "Browse Firefox Add-ons",
            onAction = onBrowse,
        )
        return
    }

    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // InstalledExtensionCard is called once each time the list content is built. Its result is
        // then invoked for every index, with the item's LazyItemScope passed as the first
        // argument.
        val item = InstalledExtensionCard(extensions, onOpenAction, colors, onSetEnabled, pendingRemoval)
        // Keys come from InstalledExtensionKeyAt, given the id selector, and content types come
        // from InstalledExtensionContentTypeAt. Both work over the same extensions list, whose
        // size sets count.
        items(
            count = extensions.size,
            key = InstalledExtensionKeyAt({ it.id }, extensions),
            contentType = InstalledExtensionContentTypeAt(InstalledExtensionNoContentType, extensions),
        ) { index -> item(this, index) }
    }

    // The captured extension stays valid after toRemove is cleared, so the confirm button can
    // reset the state first and still pass the right id to onUninstall.
    toRemove?.let { extension ->
        AlertDialog(
            onDismissRequest = { toRemove = null },
            title = { Text("Remove ${extension.name}?", style = MaterialTheme.typography.titleMedium) },
            text = {
                Text(
                    "The extension and the data it stored will be deleted.",
                    color = colors.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        toRemove = null
                        onUninstall(extension.id)
                    },
                    modifier = Modifier.testTag("confirm_remove_extension"),
                ) { RemoveExtensionLabel(colors)(this) }
            },
            dismissButton = {
                TextButton(onClick = { toRemove = null }) { Text("Cancel") }
            },
        )
    }
}

// -- Firefox Add-ons catalog ---------------------------------------------

@Composable
private fun DiscoverAmoTab(
    state: ExtensionsUiState,
    onSearchQueryChange: (String) -> Unit,
    onSubmitSearch: () -> Unit,
    onInstallAddon: (AmoAddon) -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // Recomputed only when the installed list changes. It turns ids into a set so the per-row
    // installed check below is a single lookup.
    val installedIds = remember(state.installedExtensions) {
        state.installedExtensions.map { it.id }.toSet()
    }

    Column {
        // Typing only reports the query through onSearchQueryChange. A search is requested by the
        // keyboard's Search action, which calls onSubmitSearch.
        OutlinedTextField(
            value = state.searchQuery,
            onValueChange = onSearchQueryChange,
            singleLine = true,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("extensions_search"),
            label = { Text("Search") },
            placeholder = { Text("Search Firefox Add-ons") },
            leadingIcon = { Icon(imageVector = Icons.Outlined.Search, contentDescription = null) },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { onSubmitSearch() }),
        )
        Spacer(modifier = Modifier.height(12.dp))

        // Branch order sets priority: loading hides any old error or results, an error hides the
        // list, and the no-results hint shows only when neither applies.
        when {
            state.isLoadingCatalog -> {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(160.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.semantics { contentDescription = "Loading add-ons" },
                        color = colors.primary,
                    )
                }
            }
            // The error text becomes the empty-state message, and Try again simply resubmits the
            // current query through onSubmitSearch.
            state.catalogError != null -> {
                EmptyState(
                    title = "Couldn't load add-ons",
                    message = state.catalogError,
                    actionLabel = "Try again",
                    onAction = onSubmitSearch,
                )
            }
            state.catalogAddons.isEmpty() -> {
                EmptyState(
                    title = "No add-ons found",
                    message = "Try a different search term.",
                )
            }
            else -> {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Add-on ids serve as LazyColumn keys, so they must be unique within
                    // catalogAddons. Only the row whose id equals installingIdOrUrl shows
                    // progress, while canInstall turns off all Add buttons whenever
                    // state.isInstalling is true.
                    items(items = state.catalogAddons, key = { it.id }) { addon ->
                        AddonRow(
                            addon = addon,
                            isInstalled = addon.id in installedIds,
                            isInstalling = state.installingIdOrUrl == addon.id,
                            canInstall = !state.isInstalling,
                            onInstall = { onInstallAddon(addon) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * One catalog card: an icon, the name, the author with an optional rating, an optional summary,
 * and a trailing slot that shows installed, installing or an Add button.
 */
@Composable
private fun AddonRow(
    addon: AmoAddon,
    isInstalled: Boolean,
    isInstalling: Boolean,
    canInstall: Boolean,
    onInstall: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val typography = MaterialTheme.typography

    ListCard {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Icon, with a puzzle-piece fallback for add-ons without an icon URL.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(colors.surfaceContainerHigh),
                contentAlignment = Alignment.Center,
            ) {
                // A blank URL counts as missing, so the puzzle-piece icon shows instead of an
                // image request for an empty model.
                if (!addon.iconUrl.isNullOrBlank()) {
                    AsyncImage(
                        model = addon.iconUrl,
                        contentDescription = null,
                        modifier = Modifier.size(40.dp),
                    )
                } else {
                    Icon(
                        imageVector = Icons.Outlined.Extension,
                        contentDescription = null,
                        tint = colors.onSurfaceVariant,
                    )
                }
            }

            Spacer(modifier = Modifier.width(12.dp))

            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = addon.name,
                    style = typography.titleSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Author and (when present) rating on one line.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f, fill = false) lets the author take only the width it needs, up to
                    // the space remaining. A long name therefore ellipsizes while the rating stays
                    // beside it.
                    Text(
                        text = addon.author,
                        modifier = Modifier.weight(1f, fill = false),
                        color = colors.onSurfaceVariant,
                        style = typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // A rating of zero or below is hidden entirely rather than shown as 0.0.
                    if (addon.rating > 0) {
                        // Locale.US keeps a dot as the decimal separator whatever the device
                        // locale. For example, 3.96 formats as 4.0 and 4.2 stays 4.2, and the same
                        // string feeds the spoken description.
                        val rating = "%.1f".format(Locale.US, addon.rating)
                        Spacer(modifier = Modifier.width(8.dp))
                        Icon(
                            imageVector = Icons.Outlined.Star,
                            contentDescription = null,
                            tint = colors.onSurfaceVariant,
                            modifier = Modifier.size(14.dp),
                        )
                        Text(
                            text = rating,
                            color = colors.onSurfaceVariant,
                            style = typography.bodySmall,
                            modifier = Modifier
                                .padding(start = 2.dp)
                                // The star glyph carries no text of its own, so give
                                // TalkBack the number it represents.
                                .semantics { contentDescription = "Rated $rating out of 5" },
                        )
                    }
                }
                // A blank summary is skipped so no empty padded line appears; a longer one stops
                // at two lines with an ellipsis.
                if (addon.summary.isNotBlank()) {
                    Text(
                        text = addon.summary,
                        color = colors.onSurfaceVariant,
                        style = typography.bodySmall,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(top = 2.dp),
                    )
                }
            }

            Spacer(modifier = Modifier.width(12.dp))

            // The branch order decides the trailing slot. An installed add-on shows "Added" even
            // while its id matches installingIdOrUrl.
            when {
                // Already installed wins over everything else.
                isInstalled -> {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            imageVector = Icons.Outlined.CheckCircle,
                            contentDescription = null,
                            tint = colors.primary,
                            modifier = Modifier.size(18.dp),
                        )
                        Spacer(modifier = Modifier.width(4.dp))
                        Text("Added", color = colors.primary, style = typography.labelLarge)
                    }
                }
                isInstalling -> {
                    // A spinner in place of the button while the add-on installs.
                    CircularProgressIndicator(
                        modifier = Modifier
                            .size(24.dp)
                            .semantics { contentDescription = "Adding ${addon.name}" },
                        strokeWidth = 2.dp,
                        color = colors.primary,
                    )
                }
                else -> {
                    // The semantics description includes the add-on name so screen-reader users
                    // can tell the many Add buttons apart. When canInstall is false, the button is
                    // disabled but still shown.
                    PrimaryDialogButton(
                        label = "Add",
                        enabled = canInstall,
                        modifier = Modifier.semantics { contentDescription = "Add ${addon.name}" },
                        onClick = onInstall,
                    )
                }
            }
        }
    }
}

// -- Install / update permission prompt ----------------------------------

@Composable
fun ExtensionInstallPromptDialog(
    prompt: ExtensionInstallPrompt,
    onDecision: (Boolean) -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // Each prompt kind maps to a title, an intro line and a confirm label, taken apart from a
    // Triple. The version is shown in the intro for INSTALL and UPDATE only.
    val (title, intro, confirmLabel) = when (prompt.kind) {
        ExtensionPromptKind.INSTALL -> Triple(
            "Add ${prompt.extensionName}?",
            "Version ${prompt.version} will be able to:",
            "Add",
        )
        ExtensionPromptKind.UPDATE -> Triple(
            "Update ${prompt.extensionName}?",
            "Version ${prompt.version} needs new permissions:",
            "Update",
        )
        ExtensionPromptKind.OPTIONAL_PERMISSIONS -> Triple(
            "Allow ${prompt.extensionName}?",
            "It is asking for additional permissions:",
            "Allow",
        )
    }

    // Back press or a tap outside reports false, the same as Cancel, so every way out reports a
    // decision. The dialog itself stays until the caller stops composing it.
    AlertDialog(
        onDismissRequest = { onDecision(false) },
        title = { Text(title, style = MaterialTheme.typography.titleMedium) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // An empty permission list replaces the kind-specific intro with a no-permissions
                // sentence, and no bullets follow it.
                Text(
                    if (prompt.permissions.isEmpty()) "It doesn't ask for any special permissions." else intro,
                    color = colors.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // At most ten permissions are listed; the rest are summarised.
                prompt.permissions.take(10).forEach { permission ->
                    Text(
                        "•  $permission",
                        color = colors.onSurface,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // With 13 permissions, take(10) lists ten bullets and this line reads and 3 more.
                // With exactly 10, no summary line appears.
                if (prompt.permissions.size > 10) {
                    Text(
                        "and ${prompt.permissions.size - 10} more",
                        color = colors.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        },
        confirmButton = {
            PrimaryDialogButton(
                label = confirmLabel,
                onClick = { onDecision(true) },
            )
        },
        dismissButton = {
            TextButton(onClick = { onDecision(false) }) { Text("Cancel") }
        },
    )
}

// -- Dialog placement ----------------------------------------------------

/**
 * Positions the dialog window. By default it is centered with the content
 * behind it dimmed. When [anchored], it is placed at the bottom-start corner,
 * just past the rail, without dimming. No-op if no dialog window can be
 * provided (e.g. previews).
 */
@Composable
private fun PlaceDialogWindow(anchored: Boolean) {
    // The view, density and layout direction are read here because composition locals cannot be
    // read inside the non-composable effect block.
    val view = LocalView.current
    val density = LocalDensity.current
    val layoutDirection = LocalLayoutDirection.current
    // Keyed on the view, the anchoring flag, density and layout direction, so the window is
    // repositioned when any of them changes, such as a switch between LTR and RTL.
    DisposableEffect(view, anchored, density, layoutDirection) {
        // Inside a Compose Dialog, the content view's parent is the dialog layout, which
        // implements DialogWindowProvider. Anywhere else, the safe cast yields null and the window
        // is left untouched.
        val window = (view.parent as? DialogWindowProvider)?.window
        if (window != null) {
            // The current attributes are modified and then assigned back, because assigning
            // window.attributes is what pushes the new layout parameters to the window.
            window.attributes = window.attributes.apply {
                if (anchored) {
                    // getAbsoluteGravity turns START into LEFT for LTR and RIGHT for RTL, so x
                    // below is measured from whichever edge the rail is on. With a 64.dp rail at
                    // density 2, x would be (64 + 4 − 8) × 2 = 120 px.
                    gravity = Gravity.getAbsoluteGravity(
                        Gravity.BOTTOM or Gravity.START,
                        if (layoutDirection == LayoutDirection.Rtl) {
                            android.util.LayoutDirection.RTL
                        } else {
                            android.util.LayoutDirection.LTR
                        },
                    )
                    // Offset past the rail plus a small gap, less the shadow
                    // margin so the visible card starts just past the rail.
                    // Converted to device pixels for the window coordinates.
                    x = with(density) { (RemDimens.railWidth + 4.dp - PopupShadowMargin).roundToPx() }.coerceAtLeast(0)
                    // 6.dp minus the 8.dp shadow margin is -2.dp, which converts to a negative
                    // pixel count at any density, so coerceAtLeast leaves y at 0.
                    y = with(density) { (6.dp - PopupShadowMargin).roundToPx() }.coerceAtLeast(0)
                    // No dimming behind the anchored popup.
                    flags = flags and
                        // A bitwise and with the inverted constant clears only the dim bit and
                        // leaves every other window flag as it was.
                        WindowManager.LayoutParams.FLAG_DIM_BEHIND.inv()
                } else {
                    // The centered branch resets x and y to 0 so offsets left over from an
                    // anchored run do not shift the centered window.
                    gravity = Gravity.CENTER
                    x = 0
                    y = 0
                    // A centered dialog dims the content behind it.
                    flags = flags or
                        // A bitwise or sets the dim bit without touching the other flags.
                        WindowManager.LayoutParams.FLAG_DIM_BEHIND
                }
            }
        }
        // As the last expression of the DisposableEffect block, its result serves as the effect's
        // disposal result, which runs when a key changes or the dialog leaves composition.
        ExtensionsSheetPlaceDialogWindowOnDispose()
    }
}

/**
 * The popup's frame: a header with the extension's icon, name and a close button, over the
 * popup page at [pageHeight].
 */
@Composable
private fun ExtensionPopupContent(
    state: ExtensionPopupState,
    pageHeight: Dp,
    icon: Bitmap?,
    colors: ColorScheme,
    onDismiss: () -> Unit,
    popupContent: @Composable (Modifier) -> Unit,
) {
    // A header row and a divider sit above the page. Their height is not part of pageHeight, so
    // the card is taller than the clamped page height.
    Column {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 12.dp, end = 4.dp, top = 4.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A supplied bitmap is shown unchanged; without one, the generic extension icon is
            // tinted to match the theme.
            if (icon != null) {
                Image(icon.asImageBitmap(), contentDescription = null, modifier = Modifier.size(RemDimens.iconSize))
            } else {
                Icon(Icons.Outlined.Extension, contentDescription = null, tint = colors.onSurfaceVariant, modifier = Modifier.size(RemDimens.iconSize))
            }
            Spacer(Modifier.width(8.dp))
            Text(
                state.extensionName,
                style = MaterialTheme.typography.titleSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // The close button calls the same onDismiss as the dialog's own dismiss request, and
            // its description names the extension.
            RemIconButton(Icons.Outlined.Close, "Close ${state.extensionName}", onDismiss)
        }
        HorizontalDivider(color = colors.outlineVariant)
        // popupContent receives the sizing modifier rather than being wrapped in a sized box, so
        // the page gets full width and pageHeight only if the supplied content applies that
        // modifier.
        popupContent(Modifier.fillMaxWidth().height(pageHeight))
    }
}
