/*
 * Builds the settings screen in Compose. SettingsPage wraps the page in a Surface and hands every
 * section's state and callbacks to SettingsPageContent. Each section composable reads its values
 * from BrowserSettings or from a UI-state parameter and does not change them itself. Every change
 * goes out through a callback or an actions object, so the caller owns the state, and the new
 * value shows when it is passed back in. RadioRow and SwitchRow make the whole row the touch
 * target and leave the inner control to show state only. The About section can add an update block
 * that maps each UpdateStatus to a status line and a button, using lastCheckedText and
 * withFullStop to word the time of the last check.
 */
package com.evratra.rembrowse.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Extension
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.Tab
import androidx.compose.material.icons.outlined.Terminal
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.evratra.rembrowse.R
import com.evratra.rembrowse.model.AccentColor
import com.evratra.rembrowse.model.BrowserSettings
import com.evratra.rembrowse.model.DownloadsUiState
import com.evratra.rembrowse.model.ExtensionsUiState
import com.evratra.rembrowse.model.HistoryEntry
import com.evratra.rembrowse.model.PageRendering
import com.evratra.rembrowse.model.SearchEngine
import com.evratra.rembrowse.model.SettingsSection
import com.evratra.rembrowse.model.SitePermissionEntry
import com.evratra.rembrowse.model.UpdateStatus
import com.evratra.rembrowse.model.UpdatesUiState
import com.evratra.rembrowse.ui.theme.RemDimens
import com.evratra.rembrowse.ui.theme.tones
import com.evratra.rembrowse.util.ByteSizes
import com.evratra.rembrowse.viewmodel.TerminalUiState

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/** Reading-width cap for the settings content column. */
internal val ContentMaxWidth = 760.dp

// ===== Appearance — theme colour, dark theme and page rendering =====

@Composable
internal fun AppearanceSection(
    settings: BrowserSettings,
    onSetDarkTheme: (Boolean) -> Unit,
    onSetAccent: (AccentColor) -> Unit,
    onSetPageRendering: (PageRendering) -> Unit,
) {
    // The scheme is read once and reused for the selection ring and the dividers below.
    val colors = MaterialTheme.colorScheme
    Text("Theme color", style = MaterialTheme.typography.titleSmall)
    Spacer(Modifier.height(8.dp))
    // horizontalScroll lets the swatches scroll sideways when the window is narrower than the row.
    // selectableGroup presents them to accessibility services as one set of choices.
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()).selectableGroup(),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // There is one swatch per AccentColor entry, in declaration order, and a swatch is
        // selected when it equals settings.accent. A tap only reports the choice through
        // onSetAccent, so the ring moves once the caller passes new settings back in.
        AccentColor.entries.forEach { accent ->
            val selected = accent == settings.accent
            // Clipping before selectable keeps the press ripple round. The content description
            // gives each swatch the accent's label as its spoken name, since the circle has no
            // text. The test tag is the enum name in lower case.
            Box(
                modifier = Modifier
                    // At least a 48 dp touch target, even though the colour circle itself is
                    // drawn smaller.
                    .minimumInteractiveComponentSize()
                    .size(40.dp)
                    .clip(CircleShape)
                    .selectable(
                        selected = selected,
                        onClick = { onSetAccent(accent) },
                        role = androidx.compose.ui.semantics.Role.RadioButton,
                    )
                    .semantics { contentDescription = accent.label }
                    .testTag("accent_${accent.name.lowercase()}"),
                contentAlignment = Alignment.Center,
            ) {
                // The ring is a 40 dp circle with a 2 dp border, drawn before the swatch so it
                // sits behind it. That leaves a 4 dp gap: the ring's inner radius is 20 minus 2,
                // which is 18, against the swatch's radius of 14.
                if (selected) {
                    Box(
                        modifier = Modifier.size(40.dp).border(2.dp, colors.onSurface, CircleShape),
                    )
                }
                // The swatch is composed after the ring, so it draws on top, centred by the Box's
                // contentAlignment. Its fill is the accent's swatch tone.
                Box(
                    modifier = Modifier
                        .size(28.dp)
                        .clip(CircleShape)
                        .background(accent.tones().swatch),
                )
            }
        }
    }
    Spacer(Modifier.height(16.dp))
    HorizontalDivider(color = colors.outlineVariant)
    // The row hands the new value straight to onSetDarkTheme, and a null description leaves it as
    // a single line.
    SwitchRow(
        title = "Use dark theme",
        description = null,
        checked = settings.useDarkTheme,
        onCheckedChange = onSetDarkTheme,
        tag = "setting_dark_theme",
    )
    HorizontalDivider(color = colors.outlineVariant)
    Spacer(Modifier.height(16.dp))
    Text("Page rendering", style = MaterialTheme.typography.titleSmall)
    Text(
        "How web pages are put on the screen. Try another choice if scrolling stutters; pages " +
            "that are open switch at once.",
        color = colors.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier.padding(top = 2.dp, bottom = 8.dp),
    )
    // There is one RadioRow per PageRendering entry, in declaration order, and the row equal to
    // settings.pageRendering shows as chosen.
    Column(modifier = Modifier.selectableGroup()) {
        PageRendering.entries.forEach { mode ->
            RadioRow(
                label = mode.label,
                description = mode.description,
                selected = mode == settings.pageRendering,
                onClick = { onSetPageRendering(mode) },
                tag = "page_rendering_${mode.name.lowercase()}",
            )
        }
    }
}

/**
 * One labelled radio choice.
 *
 * The whole row is the 48 dp target; the radio's own `onClick` is null so a tap that lands on
 * the dot still reaches the row.
 */
@Composable
private fun RadioRow(
    label: String,
    description: String?,
    selected: Boolean,
    onClick: () -> Unit,
    tag: String,
) {
    // selectable comes before padding, so the padded area is part of the tap target. The 48 dp
    // minimum keeps a one-line row tall enough to tap, and a row with a description grows past it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .selectable(selected = selected, onClick = onClick, role = Role.RadioButton)
            .testTag(tag)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = null)
        Spacer(Modifier.width(12.dp))
        Column {
            Text(label, style = MaterialTheme.typography.bodyLarge)
            // With a null description only the label shows, as in the search engine list.
            if (description != null) {
                Text(
                    description,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

// ===== Search — which engine the address bar and the command palette use =====

@Composable
internal fun SearchSection(
    engine: SearchEngine,
    onSelectEngine: (SearchEngine) -> Unit,
) {
    // The scheme is read once for the muted colour of the explanation line.
    val colors = MaterialTheme.colorScheme
    Text("Search engine", style = MaterialTheme.typography.titleSmall)
    Text(
        "Used when you type words, rather than an address, into the address bar or the command " +
            "palette.",
        color = colors.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier.padding(top = 2.dp, bottom = 8.dp),
    )
    // This follows the same pattern as the rendering list: one row per SearchEngine entry,
    // selected when it equals engine. A tap only calls onSelectEngine, so the dot moves once the
    // caller passes the new engine back in.
    Column(modifier = Modifier.selectableGroup()) {
        SearchEngine.entries.forEach { option ->
            RadioRow(
                label = option.label,
                description = null,
                selected = option == engine,
                onClick = { onSelectEngine(option) },
                tag = "search_engine_${option.name.lowercase()}",
            )
        }
    }
}

// ===== Section navigation + the page shell =====

@Composable
internal fun SectionNavItem(
    section: SettingsSection,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = MaterialTheme.colorScheme
    // The icon and the label share one tint. It switches to the on-container colour when the item
    // sits on the selected container background.
    val tint = if (selected) colors.onPrimaryContainer else colors.onSurfaceVariant
    val shape = MaterialTheme.shapes.small
    // Clipping first makes the background, border and ripple all follow the small shape. When the
    // item is not selected, the background and border are transparent, so one modifier chain
    // serves both states. Role.Tab makes accessibility services read the item as a tab, and the
    // test tag uses the section's path, not its enum name.
    Row(
        modifier = modifier
            // At least a 48 dp target; the row may grow for a two-line label.
            .heightIn(min = 48.dp)
            .clip(shape)
            .background(if (selected) colors.primaryContainer else Color.Transparent)
            .border(
                width = 1.dp,
                color = if (selected) colors.primary else Color.Transparent,
                shape = shape,
            )
            .selectable(selected = selected, onClick = onClick, role = Role.Tab)
            .testTag("settings_section_${section.path}")
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative, because the label beside it already names the section, so it has
        // no description.
        Icon(
            imageVector = section.icon,
            contentDescription = null,
            modifier = Modifier.size(RemDimens.iconSize),
            tint = tint,
        )
        Spacer(Modifier.width(12.dp))
        Text(
            section.label,
            color = tint,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

@Composable
internal fun SwitchRow(
    title: String,
    description: String?,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    tag: String,
    enabled: Boolean = true,
    /** Shows [description] in the error colour, for a failure message. */
    isError: Boolean = false,
) {
    val colors = MaterialTheme.colorScheme
    // The whole row is toggleable and the Switch gets a null onCheckedChange. A tap anywhere, the
    // switch included, therefore calls onCheckedChange once with the opposite of checked. With
    // enabled false, neither the row nor the switch reacts.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .toggleable(
                value = checked,
                enabled = enabled,
                onValueChange = onCheckedChange,
                role = Role.Switch,
            )
            .testTag(tag)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text all the width the switch does not need, so the switch stays at
        // the end and long descriptions wrap.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge)
            // isError only colours this line, so with a null description it has no visible effect.
            if (description != null) {
                Text(
                    description,
                    color = if (isError) colors.error else colors.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
        }
        Spacer(Modifier.width(16.dp))
        Switch(
            checked = checked,
            onCheckedChange = null,
            enabled = enabled,
            colors = SwitchDefaults.colors(
                checkedTrackColor = colors.primaryContainer,
                checkedThumbColor = colors.onPrimaryContainer,
                // The checked border matches the track, so no differently coloured ring shows
                // around it.
                checkedBorderColor = colors.primaryContainer,
            ),
        )
    }
}

@Composable
internal fun TabsSection(settings: BrowserSettings, actions: SettingsActions) {
    val colors = MaterialTheme.colorScheme
    Text("When RemBrowse starts", style = MaterialTheme.typography.titleSmall)
    Spacer(Modifier.height(4.dp))
    // One boolean drives both rows: restoreTabsOnStartup true selects the first row and false
    // selects the second, so exactly one shows as chosen. Tapping the row that is already chosen
    // sends the same value again.
    Column(modifier = Modifier.selectableGroup()) {
        RadioRow(
            label = "Continue where you left off",
            description = "Reopens the tabs and the layout you had last time.",
            selected = settings.restoreTabsOnStartup,
            onClick = { actions.onSetRestoreTabsOnStartup(true) },
            tag = "setting_startup_restore",
        )
        RadioRow(
            label = "Open a new tab",
            description = "Last time's tabs are closed. Bookmarks and settings are kept.",
            selected = !settings.restoreTabsOnStartup,
            onClick = { actions.onSetRestoreTabsOnStartup(false) },
            tag = "setting_startup_new_tab",
        )
    }

    Spacer(Modifier.height(8.dp))
    HorizontalDivider(color = colors.outlineVariant)
    Spacer(Modifier.height(16.dp))
    Text("Open new tabs", style = MaterialTheme.typography.titleSmall)
    Spacer(Modifier.height(4.dp))
    // The same boolean scheme applies here, but the first row is the false case:
    // openNewTabsNextToCurrent false means the end of the list.
    Column(modifier = Modifier.selectableGroup()) {
        RadioRow(
            label = "At the end of the tab list",
            description = null,
            selected = !settings.openNewTabsNextToCurrent,
            onClick = { actions.onSetOpenNewTabsNextToCurrent(false) },
            tag = "setting_new_tab_end",
        )
        RadioRow(
            label = "Next to the current tab",
            description = null,
            selected = settings.openNewTabsNextToCurrent,
            onClick = { actions.onSetOpenNewTabsNextToCurrent(true) },
            tag = "setting_new_tab_next",
        )
    }

    Spacer(Modifier.height(8.dp))
    HorizontalDivider(color = colors.outlineVariant)
    // The callback from actions is passed through unchanged and receives the inverted value on
    // each tap. This switch only sets what new tabs start with.
    SwitchRow(
        title = "Ask for desktop sites",
        description = "New tabs ask websites for their desktop version rather than the " +
            "mobile one. To change it for one tab, use More → Desktop site.",
        checked = settings.desktopSiteByDefault,
        onCheckedChange = actions.onSetDesktopSiteByDefault,
        tag = "setting_desktop_default",
    )
    HorizontalDivider(color = colors.outlineVariant)
    // Swipe navigation is a single switch. The row below depends on its value.
    SwitchRow(
        title = "Swipe with two fingers to go back",
        description = "On a touchpad, swipe right with two fingers to go back and left to go " +
            "forward. Pages that scroll sideways keep the swipe until they reach their edge.",
        checked = settings.swipeNavigation,
        onCheckedChange = actions.onSetSwipeNavigation,
        tag = "setting_swipe_navigation",
    )
    // The reverse-direction row is composed only while swipe navigation is on. Hiding it changes
    // nothing in settings, so reverseSwipeDirection keeps whatever value it had.
    if (settings.swipeNavigation) {
        SwitchRow(
            title = "Swipe the other way",
            description =
                "Swipe left to go back and right to go forward. RemBrowse already follows the " +
                    "touchpad's Reverse scrolling setting; use this if swipes still go the wrong way.",
            checked = settings.reverseSwipeDirection,
            onCheckedChange = actions.onSetReverseSwipeDirection,
            tag = "setting_reverse_swipe",
        )
    }
}

@Composable
internal fun AboutSection(versionName: String, updates: UpdatesUiState?, updateActions: UpdateActions?) {
    // The scheme is read once for the blurb's muted colour and the divider.
    val colors = MaterialTheme.colorScheme
    Image(
        painter = painterResource(R.drawable.rembrowse_mark),
        contentDescription = "RemBrowse logo",
        modifier = Modifier.size(72.dp),
    )
    Spacer(Modifier.height(12.dp))
    // versionName is shown exactly as passed in, after the app name.
    Text(
        "RemBrowse $versionName",
        style = MaterialTheme.typography.titleSmall,
    )
    Spacer(Modifier.height(4.dp))
    Text(
        "A tiled browser for Android laptops, built on Mozilla GeckoView with native " +
            "WebExtension support.",
        color = colors.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
    // The update block needs both its state and its callbacks. If either is null, only the logo,
    // the version line and the blurb are shown.
    if (updates != null && updateActions != null) {
        Spacer(Modifier.height(24.dp))
        HorizontalDivider(color = colors.outlineVariant)
        Spacer(Modifier.height(16.dp))
        UpdatesBlock(state = updates, actions = updateActions)
    }
}

/**
 * Settings → About → Updates: check for, download and install a newer RemBrowse, and optionally
 * check once a day on its own.
 *
 * Installing hands the downloaded update to Android's installer, which asks the user to confirm.
 */
@Composable
private fun UpdatesBlock(state: UpdatesUiState, actions: UpdateActions) {
    val colors = MaterialTheme.colorScheme
    val status = state.status
    // This is null when no check time is stored. Otherwise it is text such as "today at 9:05 AM"
    // for a check made earlier today.
    val lastChecked = state.lastCheckedMillis?.let { epoch -> lastCheckedText(epoch) }

    Text("Updates", style = MaterialTheme.typography.titleSmall)
    // This when is used as a value, so the compiler needs every UpdateStatus case covered before
    // the code builds. Example: UpToDate with a check made today gives the up-to-date sentence
    // followed by " Last checked today at 9:05 AM."; with no stored time, only the first sentence
    // shows. Idle with no stored time falls back to the invitation to check.
    val description = when (status) {
        UpdateStatus.Idle -> lastChecked?.let { withFullStop("Last checked $it") }
            ?: "See whether a newer RemBrowse is out."
        UpdateStatus.Checking -> "Checking for updates…"
        UpdateStatus.UpToDate -> "RemBrowse is up to date." +
            (lastChecked?.let { " " + withFullStop("Last checked $it") } ?: "")
        is UpdateStatus.Available -> "RemBrowse ${status.update.versionName} is available " +
            "(${ByteSizes.format(status.update.size)})."
        is UpdateStatus.Downloading -> "Downloading RemBrowse ${status.update.versionName}: " +
            "${ByteSizes.format(status.receivedBytes)} of ${ByteSizes.format(status.update.size)}"
        is UpdateStatus.ReadyToInstall -> "RemBrowse ${status.update.versionName} is downloaded. " +
            "Android asks you to confirm the update; your tabs and settings are kept."
        is UpdateStatus.Failed -> status.message
    }
    // A Failed status shows its own message in the error colour, and every other status uses the
    // muted colour. The polite live region makes accessibility services announce each new status
    // without interrupting current speech, so progress and results are heard without moving focus
    // here.
    Text(
        description,
        color = if (status is UpdateStatus.Failed) colors.error else colors.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier
            .padding(top = 2.dp, bottom = 12.dp)
            .semantics { liveRegion = LiveRegionMode.Polite }
            .testTag("update_status"),
    )
    // The bar appears only while downloading. Its progress lambda reads status.fraction from the
    // Downloading state currently shown.
    if (status is UpdateStatus.Downloading) {
        LinearProgressIndicator(
            progress = { status.fraction },
            modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
        )
    }

    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each status gets exactly one button. During Checking, the check button stays but is
        // disabled, and during Downloading it is replaced by an outlined Cancel. A Failed status
        // that still carries an update offers "Try again", which calls onDownload; a failure
        // without one calls onCheck.
        when (status) {
            UpdateStatus.Idle, UpdateStatus.UpToDate, UpdateStatus.Checking -> PrimaryDialogButton(
                "Check for updates",
                Modifier.testTag("update_action"),
                enabled = status != UpdateStatus.Checking,
                onClick = actions.onCheck,
            )
            is UpdateStatus.Available -> PrimaryDialogButton(
                "Download and install",
                Modifier.testTag("update_action"),
                onClick = actions.onDownload,
            )
            is UpdateStatus.Downloading -> OutlinedButton(
                onClick = actions.onCancel,
                modifier = Modifier.testTag("update_cancel"),
                content = { Text("Cancel") },
            )
            is UpdateStatus.ReadyToInstall -> PrimaryDialogButton(
                "Install",
                Modifier.testTag("update_action"),
                onClick = actions.onInstall,
            )
            is UpdateStatus.Failed -> PrimaryDialogButton(
                if (status.update != null) "Try again" else "Check for updates",
                Modifier.testTag("update_action"),
                onClick = if (status.update != null) actions.onDownload else actions.onCheck,
            )
        }
    }
    // A one-shot note that isn't an error state.
    if (state.message != null) {
        // The one-shot message shows under the buttons in the muted colour, in addition to the
        // status line above.
        Text(
            state.message,
            color = colors.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(top = 12.dp).testTag("update_message"),
        )
    }

    Spacer(Modifier.height(8.dp))
    // This switch is bound to state.checkAutomatically, not to BrowserSettings, and its change
    // goes out through the update actions.
    SwitchRow(
        title = "Check for updates automatically",
        description = "Once a day RemBrowse looks on GitHub for a newer version and lets you " +
            "know. Nothing is downloaded until you choose to.",
        checked = state.checkAutomatically,
        onCheckedChange = actions.onSetCheckAutomatically,
        tag = "setting_check_updates",
    )
}

// ===== Privacy — tracking protection and the opt-in uBlock Origin extension =====

@Composable
internal fun PrivacySection(
    settings: BrowserSettings,
    adBlocker: Boolean,
    adBlockerInstalling: Boolean,
    adBlockerError: String?,
    onSetAdBlocker: (Boolean) -> Unit,
    onSetEnhancedPrivacy: (Boolean) -> Unit,
) {
    // The blocker is an extension, so turning it on installs one; the description says what
    // that extension can do and where to manage it.
    SwitchRow(
        title = "Block ads and trackers",
        description = when {
            // Branch order matters here. An install in progress wins over a stored error, so with
            // both set the row reads "Installing…" in the normal colour and is disabled. With no
            // install and no error, the plain explanation shows.
            adBlockerInstalling -> "Installing uBlock Origin…"
            adBlockerError == null -> "Uses the uBlock Origin extension from addons.mozilla.org. " +
                "To filter pages it can read and change the sites you visit. " +
                "Manage or remove it under Extensions."
            // The install error, shown in the error colour.
            else -> adBlockerError
        },
        checked = adBlocker,
        onCheckedChange = onSetAdBlocker,
        tag = "setting_ad_blocker",
        // Disabled only while an install is in flight, so it stays reachable after a failure.
        enabled = !adBlockerInstalling,
        isError = adBlockerError != null && !adBlockerInstalling,
    )

    // Enhanced privacy is read from settings, while the blocker's state comes in as separate
    // parameters.
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    SwitchRow(
        title = "Enhanced privacy (restricts tracking)",
        description = "Also blocks known fingerprinters, cryptominers and email trackers. " +
            "Standard tracking protection stays on either way. Turn this off if a site stops working.",
        checked = settings.enhancedPrivacy,
        onCheckedChange = onSetEnhancedPrivacy,
        tag = "setting_enhanced_privacy",
    )
}

// ===== Downloads — the asking preference and the downloads panel =====

@Composable
internal fun DownloadsSection(
    askBeforeDownload: Boolean,
    onSetAskBeforeDownload: (Boolean) -> Unit,
    state: DownloadsUiState,
    /** What the save location is called. */
    downloadLocation: String,
    /** Whether the download folder can be opened. */
    canShowDownloadFolder: Boolean,
    actions: DownloadsPanelActions,
) {
    // The value and the callback come from parameters rather than BrowserSettings, so the caller
    // decides where this preference is kept.
    SwitchRow(
        title = "Ask before downloading",
        description = "Shows the file's name, size and the site it comes from, and waits for " +
            "your OK. When this is off, files are saved as soon as a page offers them.",
        checked = askBeforeDownload,
        onCheckedChange = onSetAskBeforeDownload,
        tag = "setting_ask_before_download",
    )

    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    Spacer(Modifier.height(16.dp))

    // The panel receives the downloads state and actions unchanged. Whether it offers to open the
    // folder depends on canShowDownloadFolder.
    DownloadsPanel(
        uiState = state,
        locationLabel = downloadLocation,
        actions = actions,
        showOpenFolder = canShowDownloadFolder,
    )
}

/** The title and optional description at the top of a settings section. */
@Composable
internal fun SectionHeader(title: String, subtitle: String?) {
    Text(title, style = MaterialTheme.typography.headlineSmall)
    // With a null subtitle, only the headline is drawn.
    if (subtitle != null) {
        Text(
            subtitle,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
    // The spacer follows with or without a subtitle, so every section body starts the same 16 dp
    // below its header.
    Spacer(Modifier.height(16.dp))
}

/**
 * This suppresses the long-parameter-list check. The page takes the state and callbacks of every
 * section so that it can pass them down.
 */
@Suppress("LongParameterList")
@Composable
fun SettingsPage(
    section: SettingsSection,
    onSelectSection: (SettingsSection) -> Unit,
    settings: BrowserSettings,
    versionName: String,
    extensionsState: ExtensionsUiState,
    downloadsState: DownloadsUiState,
    /** What the save location is called. */
    downloadLocation: String,
    /** Drives "Open the download folder". */
    canShowDownloadFolder: Boolean,
    actions: SettingsActions,
    extensionActions: ExtensionsPanelActions,
    downloadActions: DownloadsPanelActions,
    modifier: Modifier = Modifier,
    /** The entries shown in the History section. */
    history: List<HistoryEntry> = emptyList(),
    /** Callbacks for the History section. */
    historyActions: HistoryActions = HistoryActions({}, {}, {}),
    /** The Updates block inside Settings → About. Null omits the block. */
    updates: UpdatesUiState? = null,
    updateActions: UpdateActions? = null,
    /** Settings → Terminal. Null omits the section's panel. */
    terminal: TerminalUiState? = null,
    terminalActions: TerminalSettingsActions? = null,
    sitePermissions: List<SitePermissionEntry> = emptyList(),
    sitePermissionActions: SitePermissionActions = SitePermissionActions(),
) {
    val colors = MaterialTheme.colorScheme
    // surfaceContainerLowest fills the page, and contentColor makes onSurface the default for text
    // and icons inside that set no colour of their own.
    Surface(
        modifier = modifier.testTag("settings_page"),
        color = colors.surfaceContainerLowest,
        contentColor = colors.onSurface,
    ) {
        // The page fills whatever space its caller gives it; SettingsPageContent picks the side
        // list or the tab strip from that width.
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // SettingsPageContent receives every input in this fixed positional order, and its
            // result is then invoked with the BoxWithConstraints scope as receiver, which is how
            // it reaches the measured constraints. Any change to its parameter order must be
            // mirrored here.
            SettingsPageContent(
                section, extensionsState, extensionActions, settings, actions, colors, history,
                historyActions, downloadsState, downloadLocation, canShowDownloadFolder, downloadActions,
                sitePermissions, sitePermissionActions, versionName, updates, updateActions, terminal,
                terminalActions, onSelectSection,
            )(this)
        }
    }
}

/** A section's icon, outlined, drawn at 20 dp in [SectionNavItem]. */
private val SettingsSection.icon: ImageVector
    get() = when (this) {
        // The when covers every SettingsSection entry with no else branch, so adding a section
        // does not compile until it is given an icon here.
        SettingsSection.APPEARANCE -> Icons.Outlined.Palette
        SettingsSection.SEARCH -> Icons.Outlined.Search
        SettingsSection.TABS -> Icons.Outlined.Tab
        SettingsSection.PRIVACY -> Icons.Outlined.Shield
        SettingsSection.SITE_PERMISSIONS -> Icons.Outlined.Tune
        SettingsSection.HISTORY -> Icons.Outlined.History
        SettingsSection.DOWNLOADS -> Icons.Outlined.FileDownload
        SettingsSection.EXTENSIONS -> Icons.Outlined.Extension
        SettingsSection.TERMINAL -> Icons.Outlined.Terminal
        SettingsSection.ABOUT -> Icons.Outlined.Info
    }

/** Ends [text] with a full stop unless it already has one. */
fun withFullStop(text: String): String = if (!text.endsWith(".")) "$text." else text

/** "today at <time>" for a check made today, otherwise "on <date>", in the device's locale. */
private fun lastCheckedText(millis: Long): String {
    // The zone and the locale are read on each call, so a change to the device's time zone or
    // language shows the next time this text is built.
    val zone = ZoneId.systemDefault()
    val time: ZonedDateTime = Instant.ofEpochMilli(millis).atZone(zone)
    val locale = Locale.getDefault()
    // This compares calendar dates in the device zone, not a 24-hour window. A check made just
    // before midnight and viewed just after is worded "on" with its date, while one made early in
    // the day and viewed late that same day reads "today at" its time. The SHORT time style and
    // the MEDIUM date style follow the locale; for example, a US English locale gives "today at
    // 9:05 AM".
    return if (time.toLocalDate() == LocalDate.now(zone)) {
        "today at " +
            time.toLocalTime().format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(locale))
    } else {
        "on " +
            time.toLocalDate().format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale))
    }
}
