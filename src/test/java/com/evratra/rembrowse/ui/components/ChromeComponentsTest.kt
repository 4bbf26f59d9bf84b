package com.evratra.rembrowse.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Print
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createComposeRule
import com.evratra.rembrowse.ActivityPermissionBridge
import com.evratra.rembrowse.data.SharedPrefsBrowserStateRepository
import com.evratra.rembrowse.data.SharedPrefsBrowsingHistoryStore
import com.evratra.rembrowse.data.SharedPrefsSitePermissionStore
import com.evratra.rembrowse.engine.GeckoBrowserEngine
import com.evratra.rembrowse.model.LayoutMode
import com.evratra.rembrowse.model.PagePrompt
import com.evratra.rembrowse.model.PromptOption
import com.evratra.rembrowse.model.PxRect
import com.evratra.rembrowse.ui.theme.RemBrowseTheme
import com.evratra.rembrowse.viewmodel.BrowserViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The browser chrome's components, composed as the screen composes them, over a real BrowserViewModel. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1000dp-h800dp")
class ChromeComponentsTest {
    @get:Rule val compose = createComposeRule()
    // Wired as BrowserSessionHolder wires it (BrowserSessionHolder(app).browser once RemBrowseApplication builds).
    private val browser: BrowserViewModel by lazy {
        // Built lazily, so the engine and stores are created inside the Robolectric application of
        // the test that first uses them.
        val app = RuntimeEnvironment.getApplication()
        BrowserViewModel(
            GeckoBrowserEngine(app, GeckoBrowserEngine.createRuntime(app), SharedPrefsSitePermissionStore(app), ActivityPermissionBridge(app)),
            SharedPrefsBrowserStateRepository(app), historyStore = SharedPrefsBrowsingHistoryStore(app),
        )
    }
    /**
     * A getter, not a stored value, so each assertion sees the current state.
     */
    private val state get() = browser.uiState.value

    /** Opens tabs at 127.0.0.1:9/<name> (nothing listens there); returns their ids. */
    private fun tabs(vararg names: String) = names.map { browser.openNewTab("http://127.0.0.1:9/$it") }

    @Composable
    private fun TopBar(events: MutableList<String>) {
        // Collected as state, so the top bar recomposes on every view-model change, such as typed
        // address text.
        val ui by browser.uiState.collectAsState()
        RemBrowseTheme {
            // Actions the view model owns go to it; the dialogs and other things the screen would
            // open are only recorded in events.
            BrowserTopBar(
                uiState = ui, compact = false, installedExtensions = emptyList(),
                addressBarFocusRequester = remember { FocusRequester() },
                onAddressBarChange = browser::onAddressBarChange,
                onAddressBarFocusChange = browser::onAddressBarFocusChange,
                onSubmitAddressBar = browser::submitAddressBar,
                onLeaveAddressBar = {},
                onBack = { browser.goBack() }, onForward = { browser.goForward() },
                onReloadOrStop = { browser.reloadOrStop() },
                onToggleBookmark = browser::toggleBookmarkForActiveTab,
                onToggleDesktopMode = { browser.toggleDesktopMode() },
                onSelectLayout = browser::setLayoutMode,
                onSplit = { right -> browser.splitCurrentTab(onLeft = !right) },
                onSwapPanes = browser::swapFocusedPane,
                onSetSplitPreset = browser::setSplitPreset,
                onClosePane = { browser.closePane() },
                onNewTab = { browser.openNewTab() },
                onCloseActiveTab = { state.activeTabId?.let(browser::closeTab) },
                onOpenTabSwitcher = { events += "switcher" }, onOpenCommandPalette = { events += "palette" },
                onOpenBookmarks = { events += "bookmarks" }, onOpenDownloads = { events += "downloads" },
                onOpenHistory = { events += "history" }, onFindInPage = { events += "find" },
                onOpenExtensions = { events += "extensions" }, onOpenSettings = { events += "settings" },
                onTriggerExtensionAction = { events += "ext:$it" },
                onPrint = { events += "print" }, onScreenshot = { events += "screenshot" },
                onOpenTerminal = { events += "terminal" },
            )
        }
    }

    @Test
    fun addressPillSubmitsWhatWasTypedAndMenuRunsItsActions() {
        val events = mutableListOf<String>()
        compose.setContent { TopBar(events) }
        // Replacing the text goes through onAddressBarChange, which is what fills addressBarInput.
        compose.onNodeWithTag("omnibox_input").performTextReplacement("http://127.0.0.1:9/typed")
        compose.runOnIdle { assertEquals("http://127.0.0.1:9/typed", state.addressBarInput) }
        // The IME action calls submitAddressBar, which loads the typed address in the active tab.
        compose.onNodeWithTag("omnibox_input").performImeAction()
        compose.runOnIdle { assertEquals("http://127.0.0.1:9/typed", state.activeTab?.url) }

        val before = state.tabs.size
        compose.onNodeWithTag("more_button").performClick()
        compose.onNodeWithTag("menu_new_tab").performClick()
        // Picking an item closes the menu.
        compose.onNodeWithTag("menu_new_tab").assertDoesNotExist()
        compose.runOnIdle { assertEquals(before + 1, state.tabs.size) }
        // The menu is opened again before each tag, because each pick closes it.
        for (tag in listOf("menu_command_palette", "menu_screenshot")) {
            compose.onNodeWithTag("more_button").performClick()
            compose.onNodeWithTag(tag).performClick()
        }
        // Opening a new tab records no event, since onNewTab calls the view model.
        compose.runOnIdle { assertEquals(listOf("palette", "screenshot"), events) }
    }

    @Test
    fun splitMenuPicksLayouts() {
        compose.setContent { TopBar(mutableListOf()) }
        val active = state.activeTabId
        fun pick(tag: String) {
            compose.onNodeWithTag("split_button").performClick()
            compose.onNodeWithTag(tag).performClick()
            compose.waitForIdle()
        }
        pick("layout_1x2") // Split right
        assertEquals(LayoutMode.SPLIT_1X2, state.layoutMode)
        // After the split, the previously active tab is at pane index 1.
        assertEquals(1, state.paneIndexOf(active!!))
        pick("layout_2x2")
        assertEquals(LayoutMode.GRID_2X2, state.layoutMode)
        // The split menu marks the current layout as Selected; after picking 2x2, the 2x1 entry is
        // not selected.
        compose.onNodeWithTag("split_button").performClick()
        compose.onNodeWithTag("layout_2x2").assert(SemanticsMatcher.expectValue(SemanticsProperties.Selected, true))
        compose.onNodeWithTag("layout_2x1").assert(SemanticsMatcher.expectValue(SemanticsProperties.Selected, false))
        compose.onNodeWithTag("layout_1x1").performClick() // Close split
        compose.runOnIdle { assertFalse(state.isSplit) }
    }

    @Test
    fun tabSwitcherSearchFiltersAndEnterOpensTheTopHit() {
        // Opens two tabs, so the search has something to leave out.
        val (alpha, beta) = tabs("alpha", "beta")
        var open by mutableStateOf(true)
        compose.setContent {
            val ui by browser.uiState.collectAsState()
            // Selecting a tab also clears open, which is how the test sees that Enter dismissed
            // the switcher.
            if (open) TabSwitcher(ui, false, { browser.selectTab(it); open = false }, browser::closeTab, {}, { open = false })
        }
        // Spaces and capitals in the query still match only the alpha tab.
        compose.onNodeWithTag("switcher_search").performTextInput(" ALPHA ")
        compose.onNodeWithTag("switcher_tab_$alpha").assertExists()
        compose.onNodeWithTag("switcher_tab_$beta").assertDoesNotExist()
        // Enter with the search field focused selects the top hit, alpha.
        compose.onNodeWithTag("switcher_search").performImeAction()
        compose.runOnIdle { assertEquals(alpha, state.activeTabId); assertFalse(open) }
    }

    private val printed = mutableListOf<String>()
    /**
     * Shared by the palette and go-to-address tests; "pdf" finds Print only through its keywords.
     */
    private val commands = listOf(
        PaletteCommand("new_tab", "New tab", Icons.Outlined.Add, "Ctrl+T") { browser.openNewTab() },
        PaletteCommand("print", "Print…", Icons.Outlined.Print, keywords = listOf("pdf")) { printed += "print" },
    )

    @Test
    fun paletteListsResultsAndEnterRunsTheSelectedOne() {
        val (_, beta) = tabs("alpha", "beta")
        var open by mutableStateOf(true)
        compose.setContent {
            val ui by browser.uiState.collectAsState()
            // Navigation goes to the active pane, and picking a tab goes to selectTab, so results
            // show in state.
            if (open) CommandPalette(commands, ui.tabs, onNavigate = { browser.navigatePane(ui.activePaneIndex, it) },
                onSelectTab = browser::selectTab, onDismiss = { open = false })
        }
        val input = compose.onNodeWithTag("command_palette_input")
        // A command's own word promotes it above the search row; Enter runs it and closes the palette.
        input.performTextInput("print")
        // A query matching the command's own word makes that command the selected row.
        compose.onNodeWithTag("palette_print").assert(SemanticsMatcher.expectValue(SemanticsProperties.Selected, true))
        input.performKeyInput { pressKey(Key.Enter) }
        compose.runOnIdle { assertEquals(listOf("print"), printed); assertFalse(open) }

        // "beta": the go row, then the tab; Down + Enter switches to the tab.
        open = true
        // The palette was closed by the last Enter and reopened by setting open, so this input
        // node is a new one.
        compose.onNodeWithTag("command_palette_input").performTextInput("beta")
        compose.onNodeWithTag("palette_go").assertExists()
        compose.onNodeWithTag("palette_tab-$beta").assertExists()
        // "beta" does not match the New tab command.
        compose.onNodeWithTag("palette_new_tab").assertDoesNotExist()
        // Moves away from the beta tab first, so the final assertion shows that the palette
        // switched back to it.
        browser.selectTab(browser.uiState.value.tabs.first().id)
        // One Down moves the selection from the go row to the beta tab row.
        compose.onNodeWithTag("command_palette_input").performKeyInput { pressKey(Key.DirectionDown); pressKey(Key.Enter) }
        compose.runOnIdle { assertEquals(beta, state.activeTabId) }
    }

    @Test
    fun goToAddressSuggestsAsYouTypeAndEnterOrCtrlEnterNavigates() {
        val (_, beta) = tabs("alpha", "beta")
        val went = mutableListOf<String>()
        var open by mutableStateOf(true)
        compose.setContent {
            val ui by browser.uiState.collectAsState()
            // The dialog starts with beta's full URL, and the callbacks record what they did in
            // went.
            if (open) GoToAddressDialog("http://127.0.0.1:9/beta", ui.tabs, emptyList(), false, commands,
                onNavigate = { went += "go:$it" }, onNavigateInNewTab = { went += "new:$it" },
                onSelectTab = { went += "tab:$it" }, onDismiss = { open = false })
        }
        // Reopens the dialog, replaces the field text, presses the keys and expects the dialog to
        // close.
        fun type(text: String, keys: KeyInjectionScope.() -> Unit) {
            open = true
            compose.onNodeWithTag("go_to_address_input").performTextReplacement(text)
            compose.onNodeWithTag("go_to_address_input").performKeyInput(keys)
            compose.runOnIdle { assertFalse(open) }
        }
        // Nothing is suggested until the field is edited.
        compose.onNodeWithTag("palette_go").assertDoesNotExist()
        // Editing the field produces the go row and a matching tab row.
        compose.onNodeWithTag("go_to_address_input").performTextReplacement("beta")
        compose.onNodeWithTag("palette_go").assertExists()
        compose.onNodeWithTag("palette_tab-$beta").assertExists()
        // Enter with no arrow keys pressed takes the go row with the raw text, giving "go:beta".
        compose.onNodeWithTag("go_to_address_input").performKeyInput { pressKey(Key.Enter) }
        compose.runOnIdle { assertFalse(open) }
        // Two Downs reach the beta tab row, recorded as "tab:" followed by its id.
        type("beta") { pressKey(Key.DirectionDown); pressKey(Key.DirectionDown); pressKey(Key.Enter) }
        // Ctrl+Enter sends the text to onNavigateInNewTab instead.
        type("example.org") { withKeyDown(Key.CtrlLeft) { pressKey(Key.Enter) } }
        // "pdf" matches the Print command by keyword; running it appends to printed, not to went.
        type("pdf") { pressKey(Key.DirectionDown); pressKey(Key.Enter) }
        assertEquals(listOf("go:beta", "tab:$beta", "new:example.org"), went)
        assertEquals(listOf("print"), printed)
    }

    @Test
    fun choicePromptReturnsThePickedIds() {
        val results = mutableListOf<List<String>>()
        val options = listOf(
            PromptOption("a", "Apple", selected = true), PromptOption("h", "Group", isGroupHeader = true),
            PromptOption("b", "Banana"), PromptOption("c", "Cherry", disabled = true), PromptOption("d", "Date"),
        )
        // One fixed option list serves both modes: "a" starts selected, "h" is a group header and
        // "c" is disabled.
        fun choice(multiple: Boolean) = PagePrompt.Choice("p", "t", "Fruit", null, multiple, options, { results += it }, {})
        var prompt by mutableStateOf<PagePrompt?>(choice(true))
        compose.setContent { prompt?.let { PagePromptDialog(it, "example.org") { prompt = null } } }
        // In multiple mode Banana adds b, Cherry is disabled, Date is pressed twice so it ends
        // unselected, and the Group header is not an option; Done then reports [a, b].
        for (label in listOf("Banana", "Cherry", "Date", "Date", "Group")) compose.onNodeWithText(label).performClick()
        compose.onNodeWithText("Done").performClick()
        // Switching to single mode replaces the prompt, so the next click runs against a fresh
        // dialog.
        compose.runOnIdle { assertEquals(listOf(listOf("a", "b")), results); prompt = choice(false) }
        // In single mode one click reports the choice and dismisses the dialog, so results ends
        // with [d] and prompt is null.
        compose.onNodeWithText("Date").performClick()
        compose.runOnIdle { assertEquals(listOf("d"), results.last()); assertEquals(null, prompt) }
    }

    @Test
    fun captureOverlayClickTakesTheRegionAndDragTakesTheDrawnArea() {
        // The overlay is composed only while capture is selecting.
        val capture = ScreenCaptureState()
        capture.start()
        compose.setContent { if (capture.isSelecting) ScreenCaptureOverlay(capture, null) }
        // Regions are in window pixels, so the overlay's window origin is added to the local
        // offsets used below.
        val box = compose.onNodeWithTag("screen_capture_overlay").fetchSemanticsNode().boundsInWindow
        val (x0, y0) = box.left.toInt() to box.top.toInt()
        // A pane covering local x 100 to 300 and y 100 to 250.
        val pane = PxRect(x0 + 100, y0 + 100, x0 + 300, y0 + 250)
        capture.setRegion("pane", pane, 0)
        // A click at local (150, 150) falls inside that pane, so the capture takes the whole pane.
        compose.onNodeWithTag("screen_capture_overlay").performTouchInput { click(androidx.compose.ui.geometry.Offset(150f, 150f)) }
        compose.runOnIdle { assertEquals(ScreenCaptureState.Phase.CAPTURING, capture.phase); assertEquals(pane, capture.area) }

        // The capture finishes as Failed for its current generation, and only then (through &&)
        // does selection start again.
        assertTrue(capture.finish(ScreenshotResult.Failed, capture.generation) && capture.start())
        // Drags up and to the left, from local (400, 300) to (200, 120).
        compose.onNodeWithTag("screen_capture_overlay").performTouchInput {
            down(androidx.compose.ui.geometry.Offset(400f, 300f))
            moveTo(androidx.compose.ui.geometry.Offset(250f, 200f)); moveTo(androidx.compose.ui.geometry.Offset(200f, 120f))
            up()
        }
        // The drawn area has the smaller corner first, so dragging from (400, 300) to (200, 120)
        // gives left 200, top 120, right 400, bottom 300, offset by the origin.
        compose.runOnIdle { assertEquals(PxRect(x0 + 200, y0 + 120, x0 + 400, y0 + 300), capture.area) }
    }
}
