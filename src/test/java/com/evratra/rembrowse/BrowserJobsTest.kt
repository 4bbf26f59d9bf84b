/*
 * Drives MainActivity end to end under Robolectric on a 1024×768 dp screen, with pages served by
 * HolderTest's local server. Each test calls start(), then acts through compose test tags, content
 * descriptions, or key events sent to the activity or to the latest dialog. It waits on
 * BrowserViewModel's uiState through awaitTrue and await. The browser and state getters read
 * through the activity that start() sets, so start() must run before any other helper. The
 * requests counter goes up each time the server's page map is read, which lets a test detect a
 * reload.
 */
package com.evratra.rembrowse

import android.view.KeyCharacterMap
import android.view.KeyEvent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.evratra.rembrowse.model.LayoutMode
import com.evratra.rembrowse.viewmodel.BrowserViewModel
import com.evratra.rembrowse.viewmodel.HolderTest
import com.evratra.rembrowse.viewmodel.await
import com.evratra.rembrowse.viewmodel.awaitTrue
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** The browser's jobs, from MainActivity, driven through its screen and keys; pages from 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h768dp-mdpi")
class BrowserJobsTest : HolderTest() {
    /**
     * An empty rule, because ActivityScenario launches the activity and the rule only finds its
     * compose content.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private var scenario: ActivityScenario<MainActivity>? = null
    private lateinit var activity: MainActivity
    private val browser: BrowserViewModel get() = activity.holder.browser
    /**
     * A getter, so every read returns the newest snapshot. That is why each awaitTrue lambda reads
     * it again instead of keeping it in a local.
     */
    private val state get() = browser.uiState.value
    /** Requests the local server has answered (its page map is read once per request). */
    private var requests = 0
    override val pages get() = super.pages.also { requests++ }

    @Before
    fun loopbackOnly() {
        // Set before each test so the add-on and update addresses point at paths on the loopback
        // server.
        System.setProperty("rembrowse.amoBaseUrl", url("/amo/"))
        System.setProperty("rembrowse.updateUrl", url("/updates/"))
    }

    @After
    fun closeActivity() { scenario?.close() }

    /**
     * Closing any earlier scenario first lets a second call act as an app restart, which the
     * persistence tests use.
     */
    private fun start() {
        scenario?.close()
        scenario = ActivityScenario.launch(MainActivity::class.java).apply { onActivity { activity = it } }
        awaitTrue("the first tab") { state.activeTab != null }
        compose.waitForIdle()
    }

    /**
     * With the unmerged tree, tags on nodes that are merged into a parent for accessibility can
     * still be found.
     */
    private fun tag(tag: String) = compose.onNodeWithTag(tag, useUnmergedTree = true)

    private fun menu(item: String) {
        tag("more_button").performClick()
        compose.onNodeWithTag(item).performClick()
        compose.waitForIdle()
    }

    /** Types [path]'s address into the address bar and presses Go; waits for [title]. */
    private fun typeAddress(address: String, title: String) {
        // Clicking first gives the field focus; the IME action then submits it. The wait also
        // requires loading to finish, so the next step starts from a settled page.
        tag("omnibox_input").performClick()
        tag("omnibox_input").performTextReplacement(address)
        tag("omnibox_input").performImeAction()
        awaitTrue("$title to load") { state.activeTab?.title == title && state.activeTab?.isLoading == false }
        compose.waitForIdle()
    }

    private fun key(code: Int, meta: Int = 0) {
        // Both events carry repeat count 0, so each press counts as a first press for
        // KeyboardShortcuts.resolve.
        activity.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, meta))
        activity.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_UP, code, 0, meta))
        compose.waitForIdle()
    }

    /**
     * Sets both the general Ctrl flag and the left-Ctrl flag, which is what a real left Ctrl key
     * reports.
     */
    private val ctrl = KeyEvent.META_CTRL_ON or KeyEvent.META_CTRL_LEFT_ON

    @Test
    fun addressBarBackForwardReloadAndErrorPage() {
        start()
        typeAddress(url("/a"), "Alpha")
        typeAddress(url("/b"), "Beta")
        compose.onNodeWithContentDescription("Back").performClick()
        awaitTrue("back to Alpha") { state.activeTab?.title == "Alpha" }
        compose.onNodeWithContentDescription("Forward").performClick()
        awaitTrue("forward to Beta") { state.activeTab?.title == "Beta" }
        compose.onNodeWithContentDescription("Back").performClick()
        // The last Back also waits for loading to end, so the Reload below follows a finished load
        // and is not mixed up with it.
        awaitTrue("back to Alpha") { state.activeTab?.title == "Alpha" && !state.activeTab!!.isLoading }
        val before = requests
        compose.onNodeWithContentDescription("Reload").performClick()
        // The click counts as a reload only when the server sees at least one more request than
        // before.
        awaitTrue("the reload") { requests > before }
        // The test expects nothing to answer on port 1, so the tab shows the "Can't connect" page
        // while its url keeps the address that was typed.
        typeAddress("http://127.0.0.1:1/", "Can't connect")
        assertTrue(state.activeTab!!.url.startsWith("http://127.0.0.1:1"))
    }

    @Test
    fun tabsNewSwitchSearchCloseAndRestore() {
        start()
        typeAddress(url("/a"), "Alpha")
        val alpha = state.activeTab!!.id
        tag("rail_new_tab").performClick()
        awaitTrue("a new tab") { state.activeTab!!.id != alpha }
        typeAddress(url("/b"), "Beta")
        val beta = state.activeTab!!.id
        tag("rail_tab_$alpha").performClick()
        awaitTrue("Alpha active") { state.activeTab!!.id == alpha }
        tag("rail_tab_switcher").performClick()
        tag("switcher_search").performTextReplacement("Beta")
        compose.waitForIdle()
        tag("switcher_tab_$beta").assertIsDisplayed()
        // Searching for "Beta" in the switcher must hide Alpha's entry entirely, not just move it.
        compose.onAllNodesWithTag("switcher_tab_$alpha").assertCountEquals(0)
        tag("switcher_close_$beta").performClick()
        awaitTrue("Beta closed") { state.tabs.none { it.id == beta } }
        // The urls are taken after Beta is closed, and the restart must bring them back as the
        // same list in the same order.
        val urls = state.tabs.map { it.url }
        start()
        awaitTrue("tabs restored") { state.tabs.map { it.url } == urls }
    }

    @Test
    fun splitPanesAndLayouts() {
        start()
        typeAddress(url("/a"), "Alpha")
        tag("split_button").performClick()
        compose.onNodeWithTag("layout_1x2").performClick()
        awaitTrue("split") { state.isSplit }
        tag("browser_pane_1").assertIsDisplayed()
        tag("split_button").performClick()
        compose.onNodeWithTag("layout_2x2").performClick()
        awaitTrue("grid") { state.layoutMode == LayoutMode.GRID_2X2 }
        // The 2×2 grid adds panes, including the one tagged 3, and the Ctrl+1 below must go back
        // to one pane.
        tag("browser_pane_3").assertIsDisplayed()
        key(KeyEvent.KEYCODE_1, ctrl)
        awaitTrue("one pane") { !state.isSplit }
        compose.onAllNodesWithTag("browser_pane_1").assertCountEquals(0)
    }

    @Test
    fun bookmarksAndHistory() {
        start()
        typeAddress(url("/a"), "Alpha")
        typeAddress(url("/b"), "Beta")
        compose.onNodeWithContentDescription("Bookmark this page").performClick()
        // await keeps polling until exactly one bookmark has Beta's url, then returns that
        // bookmark.
        val mark = await("the bookmark") { state.bookmarks.singleOrNull { it.url == url("/b") } }
        tag("rail_bookmark_${mark.id}").assertIsDisplayed()
        compose.onNodeWithContentDescription("Remove bookmark").performClick()
        awaitTrue("bookmark removed") { state.bookmarks.isEmpty() }

        menu("menu_history")
        tag("history_panel").assertIsDisplayed()
        tag("history_search").performTextReplacement("Alpha")
        compose.waitForIdle()
        // Searching history for "Alpha" must leave no entry for Beta.
        compose.onAllNodesWithTag("history_entry_${url("/b")}").assertCountEquals(0)
        tag("history_entry_${url("/a")}").performClick()
        awaitTrue("Alpha opened from history") { state.activeTab?.title == "Alpha" }
    }

    @Test
    fun settingsSwitchPersists() {
        start()
        menu("menu_settings")
        tag("settings_page").assertIsDisplayed()
        tag("settings_section_appearance").performClick()
        // The current value is read first, so the test passes whichever theme it starts in.
        val dark = state.settings.useDarkTheme
        tag("setting_dark_theme").performClick()
        awaitTrue("the switch") { state.settings.useDarkTheme != dark }
        start()
        awaitTrue("kept on a new start") { state.settings.useDarkTheme != dark }
    }

    @Test
    fun findInPage() {
        start()
        typeAddress(url("/a"), "Alpha")
        menu("menu_find_in_page")
        tag("find_input").performTextReplacement("apple")
        compose.waitForIdle()
        // The status text is checked inside runCatching so awaitTrue can poll until the matches
        // are counted. "1/3" means the first of three matches.
        awaitTrue("3 matches") { runCatching { tag("find_status").assertTextEquals("1/3") }.isSuccess }
        tag("find_next").performClick()
        awaitTrue("the next match") { runCatching { tag("find_status").assertTextEquals("2/3") }.isSuccess }
        // Escape sent to the activity, with no modifier and repeat 0, must close the find bar and
        // clear its state.
        key(KeyEvent.KEYCODE_ESCAPE)
        awaitTrue("find bar closed") { browser.findInPage.value == null }
        compose.onAllNodesWithTag("find_bar").assertCountEquals(0)
    }

    /** Types [text] as key presses into the open dialog's window, which has the keyboard while it shows. */
    private fun typeKeys(text: String) {
        // The dialog's window holds key focus while it is open, so the keys go to it and not to
        // the activity.
        val dialog = ShadowDialog.getLatestDialog()
        // The virtual keyboard map turns each character into down and up events; "\n" turns into
        // Enter.
        KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray()).forEach { dialog.dispatchKeyEvent(it) }
        compose.waitForIdle()
    }

    @Test
    fun commandPaletteAndGoToAddress() {
        start()
        typeAddress(url("/a"), "Alpha")
        val tabs = state.tabs.size
        // Typing goes into the palette's input as soon as it opens, from the menu or Ctrl+K.
        menu("menu_command_palette")
        typeKeys("new tab")
        tag("command_palette_input").assertTextEquals("new tab")
        typeKeys("\n")
        awaitTrue("a new tab from the palette") { state.tabs.size == tabs + 1 }
        key(KeyEvent.KEYCODE_K, ctrl)
        typeKeys("x")
        tag("command_palette_input").assertTextEquals("x")
        // Only a down event is sent, straight to the palette dialog, and that alone must close it.
        ShadowDialog.getLatestDialog().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE))
        compose.waitForIdle()
        compose.onAllNodesWithTag("command_palette_input").assertCountEquals(0)
        key(KeyEvent.KEYCODE_G, ctrl)
        typeKeys(url("/b"))
        tag("go_to_address_input").assertTextEquals(url("/b"))
        typeKeys("\n")
        awaitTrue("Beta from go-to-address") { state.activeTab?.title == "Beta" }
    }

    @Test
    fun keyboardShortcuts() {
        start()
        typeAddress(url("/a"), "Alpha")
        val first = state.activeTab!!.id
        val tabs = state.tabs.size
        // Waiting until the address bar loses focus after loading is what makes the focus check
        // after Ctrl+T mean something.
        awaitTrue("the address bar lets go after loading") { !state.isAddressBarFocused }
        key(KeyEvent.KEYCODE_T, ctrl)
        awaitTrue("Ctrl+T opens a tab") { state.tabs.size == tabs + 1 }
        awaitTrue("Ctrl+T focuses the address bar") { state.isAddressBarFocused }
        // Enter in the address bar loads, and its release goes nowhere else.
        tag("omnibox_input").performTextReplacement(url("/b"))
        key(KeyEvent.KEYCODE_ENTER)
        awaitTrue("Beta via Enter") { state.activeTab?.title == "Beta" }
        // Shift+Ctrl+Tab goes back from the new Beta tab to the first tab.
        key(KeyEvent.KEYCODE_TAB, ctrl or KeyEvent.META_SHIFT_ON)
        awaitTrue("Ctrl+Shift+Tab to the first tab") { state.activeTab!!.id == first }
        key(KeyEvent.KEYCODE_F, ctrl)
        awaitTrue("Ctrl+F opens find") { browser.findInPage.value != null }
        key(KeyEvent.KEYCODE_ESCAPE)
        awaitTrue("Escape closes find") { browser.findInPage.value == null }
        key(KeyEvent.KEYCODE_W, ctrl)
        // Ctrl+W closes the first tab, which is active here, so the count returns to its start and
        // Beta becomes the active tab.
        awaitTrue("Ctrl+W closes the tab") { state.tabs.size == tabs && state.activeTab!!.id != first }
        assertFalse(state.tabs.any { it.id == first })
        assertEquals("Beta", state.activeTab!!.title)
    }
}
