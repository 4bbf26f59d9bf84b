/*
 * Drives the settings page and its panels as Compose UI tests under Robolectric, with every
 * callback wired to the real view models of a BrowserSessionHolder, so a click travels from a
 * tagged node through a view model into storage. Each test builds its holder through holder(),
 * sets the composable under test as content, clicks or types by test tag, and calls waitForIdle
 * before asserting. Persistence is checked by building a second holder and reading its state, so a
 * change kept only in memory fails the assertion. Pages, including the downloadable file, come
 * from the local server the base class starts before each test.
 */
package com.evratra.rembrowse.ui.components

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.evratra.rembrowse.BrowserSessionHolder
import com.evratra.rembrowse.RemBrowseApplication
import com.evratra.rembrowse.model.AccentColor
import com.evratra.rembrowse.model.DownloadItem
import com.evratra.rembrowse.model.SearchEngine
import com.evratra.rembrowse.model.SettingsSection
import com.evratra.rembrowse.model.SitePermissionKind
import com.evratra.rembrowse.model.SitePermissionState
import com.evratra.rembrowse.viewmodel.HolderTest
import com.evratra.rembrowse.viewmodel.await
import com.evratra.rembrowse.viewmodel.awaitTrue
import java.security.Security
import keystore.standin.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.geckoview.GeckoView
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The settings page and its panels, driven through the screen's real view models. */
@RunWith(RobolectricTestRunner::class)
@Config(application = RemBrowseApplication::class, qualifiers = "w1000dp-h800dp")
class SettingsPanelsTest : HolderTest() {
    /**
     * Each test sets its content once on this rule and finds nodes in it by test tag.
     */
    @get:Rule
    val compose = createComposeRule()

    /**
     * Adds a 5,000-byte file to the base pages. Its body is non-empty, so the local server answers
     * it with 200 rather than 404. Navigating a pane to it yields the pending download request
     * that the downloads test answers.
     */
    override val pages = super.pages + ("/file.bin" to ("application/octet-stream" to ByteArray(5_000) { it.toByte() }))

    /**
     * Tests here build holders through this instead of newHolder, and that includes the second
     * holder that rereads persisted state. Each call replaces the "AndroidKeyStore" security
     * provider with a new AndroidKeyStoreStandIn before the holder is built.
     */
    private fun holder(): BrowserSessionHolder {
        Security.removeProvider("AndroidKeyStore") // another sandbox's copy can't read this one's classes
        // Security.addProvider ignores a provider whose name is already installed, so the removal
        // above is what lets this instance take effect.
        Security.addProvider(AndroidKeyStoreStandIn())
        return newHolder()
    }

    // The settings callbacks as RemBrowseScreen wires them.
    private fun BrowserSessionHolder.settingsActions() = SettingsActions(
        browser::setDarkTheme, browser::setAccentColor, browser::setSearchEngine, browser::setRestoreTabsOnStartup,
        browser::setOpenNewTabsNextToCurrent, browser::setDesktopSiteByDefault, browser::setEnhancedPrivacy,
        extensions::setAdBlockerEnabled, browser::setAskBeforeDownloading, browser::setKeepHistory,
        browser::setPageRendering, browser::setSwipeNavigation, browser::setReverseSwipeDirection,
    )

    /**
     * Changes dark theme, accent and search engine through the page, then checks that a freshly
     * built holder sees all three. The search engine options appear only after switching to the
     * search section, which is why section is held in state the page can update.
     */
    @Test
    fun settingsReachTheViewModelAndPersist() {
        val holder = holder()
        // Saved before any click, so the assertion can expect its negation whatever the stored
        // default is.
        val dark = holder.browser.uiState.value.settings.useDarkTheme
        // Picks an entry other than the current one, so the click is a real change; with a
        // single-entry enum, first would throw NoSuchElementException.
        val accent = AccentColor.entries.first { it != holder.browser.uiState.value.settings.accent }
        val engine = SearchEngine.entries.first { it != holder.browser.uiState.value.settings.searchEngine }
        var section by mutableStateOf(SettingsSection.APPEARANCE)
        compose.setContent {
            val state by holder.browser.uiState.collectAsState()
            // The extensions and downloads callbacks are no-ops, so only the settings actions
            // reach a view model.
            SettingsPage(
                section, { section = it }, state.settings, "test", holder.extensions.uiState.collectAsState().value,
                holder.downloads.uiState.collectAsState().value, "Downloads", false, holder.settingsActions(),
                ExtensionsPanelActions({}, {}, {}, {}, {}, {}, { _, _ -> }, {}, {}, {}), DownloadsPanelActions({}, {}, {}, {}, {}),
            )
        }
        compose.onNodeWithTag("setting_dark_theme").performClick()
        // Tags are built from the lowercased enum name, e.g. an entry named FOO gives the tag
        // accent_foo.
        compose.onNodeWithTag("accent_${accent.name.lowercase()}").performClick()
        // Goes through the page's section callback, which sets section and recomposes with the
        // search panel showing.
        compose.onNodeWithTag("settings_section_search").performClick()
        compose.onNodeWithTag("search_engine_${engine.name.lowercase()}").performClick()
        // Lets the click handlers and recomposition finish before the stores are read.
        compose.waitForIdle()

        // A second holder reads from storage, so these checks prove the changes were persisted and
        // were not only held in the first holder's memory.
        val settings = holder().browser.uiState.value.settings
        assertEquals(!dark, settings.useDarkTheme)
        assertEquals(accent, settings.accent)
        assertEquals(engine, settings.searchEngine)
    }

    /**
     * Two loaded pages give two history entries to filter, open, remove and clear.
     */
    @Test
    fun historyPanelSearchesOpensRemovesAndClears() {
        val holder = holder()
        holder.browser.load("/a", "Alpha")
        holder.browser.load("/b", "Beta")
        compose.setContent {
            HistoryPanel(
                holder.browser.history.collectAsState().value, true,
                HistoryActions(holder.browser::openHistoryEntry, holder.browser::removeHistoryEntry, holder.browser::clearHistory),
            )
        }
        // The lowercase query still keeps the entry titled Alpha, while Beta's row is filtered
        // out.
        compose.onNodeWithTag("history_search").performTextInput("alpha")
        compose.onNodeWithTag("history_entry_${url("/b")}").assertDoesNotExist()
        compose.onNodeWithTag("history_entry_${url("/a")}").performClick()
        // Opening goes through openHistoryEntry and loads asynchronously, so the active tab's
        // address is polled.
        awaitTrue("the entry to open") { holder.browser.uiState.value.activeTab?.url == url("/a") }

        // Emptying the query shows Beta's row again, together with its remove button.
        compose.onNodeWithTag("history_search").performTextReplacement("")
        compose.onNodeWithContentDescription("Remove Beta from history").performClick()
        compose.waitForIdle()
        assertTrue(holder.browser.history.value.none { it.url == url("/b") })

        // This click only asks for confirmation. History is cleared by the second Clear button,
        // found next as the clickable Clear node without the history_clear tag.
        compose.onNodeWithTag("history_clear").performClick()
        compose.onNode(hasText("Clear") and hasClickAction() and !hasTestTag("history_clear")).performClick()
        compose.waitForIdle()
        // Checked through a fresh holder, so the clear must have reached storage.
        assertTrue(holder().browser.history.value.isEmpty())
    }

    /**
     * Two finished downloads give the panel one item to open and remove, and one left over for
     * clear-finished.
     */
    @Test
    fun downloadsPanelOpensRemovesAndClears() {
        val holder = holder()
        // A page is loaded first so that pane 0 has a tab to navigate.
        holder.browser.load("/a", "Alpha")
        // Each round waits for n + 1 finished items (1, then 2), so the second request starts only
        // after the first download is done.
        repeat(2) { n ->
            holder.browser.navigatePane(0, url("/file.bin"))
            await("the request") { holder.downloads.uiState.value.pendingRequest }
            holder.downloads.answerPendingRequest(accept = true)
            awaitTrue("download ${n + 1}") { holder.downloads.uiState.value.items.count { !it.isInProgress } == n + 1 }
        }
        // Destructuring needs at least two items, which the loop above ensures.
        val (first, second) = holder.downloads.uiState.value.items
        var opened: DownloadItem? = null
        compose.setContent {
            DownloadsPanel(
                holder.downloads.uiState.collectAsState().value, "Downloads",
                DownloadsPanelActions(
                    { id -> holder.downloads.open(id) { opened = it; true } },
                    holder.downloads::cancel, holder.downloads::remove, holder.downloads::clearFinished, {},
                ),
            )
        }
        compose.onNodeWithTag("download_open_${first.id}").performClick()
        // Opening may complete later, so opened is polled, and its id must match the clicked row.
        assertEquals(first.id, await("the opened download") { opened }.id)

        compose.onNodeWithTag("download_remove_${first.id}").performClick()
        compose.waitForIdle()
        // Only the second item remains in the view model's state.
        assertEquals(listOf(second.id), holder.downloads.uiState.value.items.map { it.id })

        compose.onNodeWithTag("downloads_clear").performClick()
        compose.waitForIdle()
        // A fresh holder sees no items, so clearing finished downloads also removed the remaining
        // completed item from storage.
        assertTrue(holder().downloads.uiState.value.items.isEmpty())
    }

    /**
     * A permission stored through the view model appears in the section, is switched to block
     * there, and is then cleared per host.
     */
    @Test
    fun sitePermissionsSectionChangesAndClearsAStoredPermission() {
        val holder = holder()
        val origin = url("/").trimEnd('/')
        // Stored with no embedded origin.
        holder.browser.setSitePermission(origin, SitePermissionKind.LOCATION, SitePermissionState.ALLOW, null)
        compose.setContent {
            val b = holder.browser
            Column { SitePermissionsSection(
                b.sitePermissions.collectAsState().value,
                SitePermissionActions(b::refreshSitePermissions, { e, s -> b.setSitePermission(e.origin, e.kind, s, e.embeddedOrigin) }, b::clearSitePermissions),
            ) }
        }
        // Tags are keyed by displayHost, so the host is read from the stored entry rather than
        // derived here.
        val host = await("the stored permission") { holder.browser.sitePermissions.value.firstOrNull() }.displayHost
        val tag = "site_permission_${host}_location"
        compose.onNodeWithTag("${tag}_block").performClick()
        compose.waitForIdle()
        // A separate holder refreshes from storage, so BLOCK must have been written and not only
        // shown.
        val reread = holder()
        reread.browser.refreshSitePermissions()
        assertEquals(SitePermissionState.BLOCK, await("the changed permission") { reread.browser.sitePermissions.value.firstOrNull() }.state)

        compose.onNodeWithTag("site_permissions_clear_$host").performClick()
        compose.waitForIdle()
        // After the clear, this holder's list is empty and the section shows its empty-state node.
        assertTrue(holder.browser.sitePermissions.value.isEmpty())
        compose.onNodeWithTag("site_permissions_empty").assertExists()
    }

    /**
     * Saving from the print screen under a typed name dismisses the preview and leaves a finished
     * PDF download.
     */
    @Test
    fun printScreenSavesThePreviewAsAPdf() {
        val holder = holder()
        holder.browser.load("/a", "Alpha")
        holder.engine.attachSessionToView(holder.browser.uiState.value.activeTabId!!, GeckoView(app))
        holder.browser.printPage()
        val preview = await("the print preview") { holder.browser.printPreview.value }
        compose.setContent {
            // Only the save and dismiss callbacks reach the view model; the other two are no-ops.
            PrintScreen(preview, holder.browser::savePrintPreviewAsPdf, {}, holder.browser::dismissPrintPreview, {})
        }
        // Replaces whatever name the screen proposes, so the saved file is expected to be
        // Report.pdf.
        compose.onNodeWithTag("print_file_name").performTextReplacement("Report")
        compose.onNodeWithTag("print_save").performClick()
        compose.waitForIdle()
        // A successful save clears the preview.
        assertNull(holder.browser.printPreview.value)
        // The file is written asynchronously, so the first finished item is polled.
        val item = await("the saved PDF") { holder.downloads.uiState.value.items.firstOrNull { !it.isInProgress } }
        assertEquals("Report.pdf", item.fileName)
        assertEquals("application/pdf", item.mimeType)
    }

    /**
     * Adds a host and generates a key through the terminal section, then checks both through a
     * fresh holder.
     */
    @Test
    fun terminalPanelSavesAHostAndGeneratesAKey() {
        val holder = holder()
        val t = holder.terminal
        // Every action except the third goes to the terminal view model; saveHost is wrapped in a
        // lambda that passes its three arguments straight through.
        compose.setContent {
            Column { TerminalSettingsSection(
                t.uiState.collectAsState().value,
                TerminalSettingsActions(
                    { host, password, clear -> t.saveHost(host, password, clear) }, t::deleteHost, {}, t::generateKey,
                    t::importKey, t::deleteKey, t::forgetKnownHost, t::setFontSize, t::setTheme, t::setFont,
                    t::setCursorStyle, t::setSuggestions, t::setRememberCommands, t::clearCommandHistory,
                ),
            ) }
        }
        // Opens the host form, whose fields can only be found after this click.
        compose.onNodeWithTag("terminal_add_host").performClick()
        compose.onNodeWithTag("host_hostname").performTextInput("example.org")
        compose.onNodeWithTag("host_username").performTextInput("me")
        compose.onNodeWithTag("host_save").performClick()
        // The name is typed before generating, so the new key carries it.
        compose.onNodeWithTag("terminal_key_name").performTextInput("laptop")
        compose.onNodeWithTag("terminal_generate_key").performClick()
        compose.waitForIdle()

        val state = holder().terminal.uiState.value
        // The address joins the username and hostname as username@hostname.
        assertEquals("me@example.org", state.hosts.single().address)
        assertEquals("laptop", state.keys.single().name)
        // A generated key must have a non-empty fingerprint.
        assertNotEquals("", state.keys.single().fingerprint)
        // The host row's tag uses the id assigned on save, so the id is read from state.
        compose.onNodeWithTag("terminal_host_${state.hosts.single().id}").assertExists()
    }
}
