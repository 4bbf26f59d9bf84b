/*
 * Exercises the browser view model against real Gecko sessions that load pages from the local
 * server. It covers tabs, address bar input and history, bookmarks, split layouts, find in page,
 * and requests that come from the page side. Most tests act through the view model, poll its state
 * flows with await or awaitTrue while the main looper runs, and then build a new holder to check
 * what reached storage. The page-side tests call the Gecko session's delegates directly and wait
 * for the answer on the returned GeckoResult.
 */
package com.evratra.rembrowse.viewmodel

import com.evratra.rembrowse.BrowserSessionHolder
import com.evratra.rembrowse.RemBrowseApplication
import com.evratra.rembrowse.engine.GeckoSessionHandle
import com.evratra.rembrowse.model.DropZone
import com.evratra.rembrowse.model.LayoutMode
import com.evratra.rembrowse.model.PagePrompt
import com.evratra.rembrowse.model.PermissionAnswer
import com.evratra.rembrowse.model.SitePermissionKind
import com.evratra.rembrowse.model.SitePermissionState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.mozilla.geckoview.GeckoResult
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.GeckoSession.PermissionDelegate.ContentPermission
import org.mozilla.geckoview.GeckoSession.PromptDelegate.AlertPrompt
import org.mozilla.geckoview.GeckoSession.PromptDelegate.ChoicePrompt

@RunWith(RobolectricTestRunner::class)
@Config(application = RemBrowseApplication::class)
class BrowserViewModelTest : HolderTest() {

    /**
     * A new holder must restore the same tab urls, in the same order, and the same active tab.
     */
    @Test
    fun tabsOpenSwitchCloseAndComeBackInANewHolder() {
        val browser = newHolder().browser
        browser.load("/a", "Alpha")
        val a = browser.uiState.value.activeTabId!!
        // openNewTab returns the new id and makes that tab active, but loads asynchronously, hence
        // the wait for Beta's title.
        val b = browser.openNewTab(url("/b"))
        awaitTrue("Beta in the new tab") { browser.uiState.value.activeTab?.title == "Beta" }
        assertEquals(b, browser.uiState.value.activeTabId)

        browser.selectTab(a)
        assertEquals(a, browser.uiState.value.activeTabId)
        // Without a url, the new tab is still made active.
        val blank = browser.openNewTab()
        assertEquals(blank, browser.uiState.value.activeTabId)
        // The pane takes the nearest tab not on screen.
        browser.closeTab(blank)
        assertEquals(listOf(a, b), browser.uiState.value.tabs.map { it.id })
        assertEquals(b, browser.uiState.value.activeTabId)

        // Read back from storage by a fresh holder.
        val restored = newHolder().browser.uiState.value
        assertEquals(listOf(url("/a"), url("/b")), restored.tabs.map { it.url })
        assertEquals(b, restored.activeTabId)
    }

    @Test
    fun addressBarInputLoadsTheResolvedAddressAndHistoryRecordsIt() {
        val browser = newHolder().browser
        browser.onAddressBarFocusChange(true)
        // The surrounding spaces must not reach the loaded address.
        browser.onAddressBarChange("  ${url("/a")}  ")
        browser.submitAddressBar()
        awaitTrue("Alpha") { browser.uiState.value.activeTab?.title == "Alpha" }
        assertEquals(url("/a"), browser.uiState.value.activeTab?.url)
        // After the load, the bar shows the page's address without the spaces.
        assertEquals(url("/a"), browser.uiState.value.addressBarInput)
        // History is written asynchronously, so the newest entry is polled.
        awaitTrue("history entry") { browser.history.value.firstOrNull()?.title == "Alpha" }
        assertEquals(url("/a"), browser.history.value.first().url)

        browser.load("/b", "Beta")
        // Newest first: Beta's visit comes before Alpha's.
        assertEquals(listOf(url("/b"), url("/a")), browser.history.value.map { it.url })
    }

    @Test
    fun bookmarksToggleAndPersist() {
        val browser = newHolder().browser
        browser.load("/a", "Alpha")
        browser.toggleBookmarkForActiveTab()
        assertTrue(browser.uiState.value.isActiveTabBookmarked())
        // The bookmark takes the page title.
        assertEquals("Alpha", browser.uiState.value.bookmarks.single().title)
        assertEquals(url("/a"), newHolder().browser.uiState.value.bookmarks.single().url)

        browser.toggleBookmarkForActiveTab()
        assertFalse(browser.uiState.value.isActiveTabBookmarked())
        assertTrue(newHolder().browser.uiState.value.bookmarks.isEmpty())
    }

    @Test
    fun splitLayoutsSwapClosePaneAndDividers() {
        val browser = newHolder().browser
        browser.load("/a", "Alpha")
        val a = browser.uiState.value.activeTabId!!
        // With onLeft false, the current tab ends up in pane 1, the second pane, which becomes
        // active.
        browser.splitCurrentTab(onLeft = false)
        var state = browser.uiState.value
        assertEquals(LayoutMode.SPLIT_1X2, state.layoutMode)
        assertEquals(1, state.paneIndexOf(a))
        assertEquals(1, state.activePaneIndex)

        browser.swapPanes(0, 1)
        assertEquals(0, browser.uiState.value.paneIndexOf(a))

        // A new holder reads 0.3 only after commitSplitRatios.
        browser.setSplitRatio("", 0.3f)
        browser.commitSplitRatios()
        assertEquals(0.3f, newHolder().browser.uiState.value.splitRatios.horizontal, 0.001f)
        // Reset returns the horizontal ratio to 0.5.
        browser.resetSplit("")
        assertEquals(0.5f, browser.uiState.value.splitRatios.horizontal, 0.001f)

        // In the grid there are 4 panes, and a stays on screen.
        browser.setLayoutMode(LayoutMode.GRID_2X2)
        state = browser.uiState.value
        assertEquals(4, state.paneCount)
        assertTrue(a in state.paneTabIds)

        val b = browser.openTabInBackground(url("/b"), null)
        // Dropping on the center of pane 0 puts b in that pane.
        browser.dropTabOnPane(b, 0, DropZone.CENTER)
        assertEquals(b, browser.uiState.value.paneTabIds[0])

        // Closing pane 0 takes b off screen and leaves 3 panes, which a new holder also reads.
        browser.closePane(0)
        state = browser.uiState.value
        assertEquals(3, state.paneCount)
        assertFalse(b in state.paneTabIds)
        assertEquals(3, newHolder().browser.uiState.value.paneCount)
    }

    @Test
    fun findInPageStepsThroughMatches() {
        val browser = newHolder().browser
        browser.load("/a", "Alpha")
        browser.openFindInPage()
        browser.updateFindQuery("apple")
        val first = await("first match") { browser.findInPage.value?.result }
        assertEquals(3, first.total)
        browser.findNext()
        // Waits until current moves away from the first match; findPrevious must then bring it
        // back.
        val next = await("next match") { browser.findInPage.value?.result?.takeIf { it.current != first.current } }
        browser.findPrevious()
        await("previous match") { browser.findInPage.value?.result?.takeIf { it.current == first.current } }
        assertNotEquals(first.current, next.current)

        browser.setFindMatchCase(true)
        assertEquals(2, await("case-sensitive count") { browser.findInPage.value?.result }.total)
        // Closing sets the find state to null.
        browser.closeFindInPage()
        assertEquals(null, browser.findInPage.value)
    }

    /** The page's side: the Gecko session behind the active tab, as the engine registered it. */
    private fun BrowserSessionHolder.pageSession(): GeckoSession =
        (engine.getSession(browser.uiState.value.activeTabId!!) as GeckoSessionHandle).session

    /**
     * Bridges a GeckoResult to the polling await: accept stores the value once the result
     * completes, and the looper runs until that value is non-null. A result that completes with
     * null, or never completes, fails after the timeout.
     */
    private fun <T : Any> GeckoResult<T>.await(what: String): T {
        var got: T? = null
        accept { got = it }
        return await(what) { got }
    }

    @Test
    fun pagePermissionRequestIsAnsweredAndKept() {
        val holder = newHolder()
        holder.browser.load("/a", "Alpha")
        val session = holder.pageSession()
        // Each call sends the same notification permission with VALUE_PROMPT; the !! requires the
        // delegate to return a result.
        fun ask() = session.permissionDelegate.onContentPermissionRequest(session, ContentPermission(
            url("/a"), null, false, GeckoSession.PermissionDelegate.PERMISSION_DESKTOP_NOTIFICATION,
            ContentPermission.VALUE_PROMPT, null,
        ))!!
        // This result stays pending until the question below is answered.
        val answer = ask()
        val question = await("the question") { holder.browser.permissionRequests.value.firstOrNull() }
        assertEquals(setOf(SitePermissionKind.NOTIFICATIONS), question.kinds)
        holder.browser.answerPermission(question.id, PermissionAnswer.ALLOW)
        // The user's ALLOW reaches the page as VALUE_ALLOW, and the question leaves the list.
        assertEquals(ContentPermission.VALUE_ALLOW, answer.await("the page's answer"))
        assertTrue(holder.browser.permissionRequests.value.isEmpty())

        // Kept: the next question is answered without asking, and a new holder lists it.
        assertEquals(ContentPermission.VALUE_ALLOW, ask().await("the kept answer"))
        assertTrue(holder.browser.permissionRequests.value.isEmpty())
        // single() fails unless exactly one permission is stored.
        val kept = newHolder().browser.sitePermissions.value.single()
        assertEquals(SitePermissionKind.NOTIFICATIONS to SitePermissionState.ALLOW, kept.kind to kept.state)
    }

    @Test
    fun alertAndChoicePromptsResolve() {
        val holder = newHolder()
        holder.browser.load("/a", "Alpha")
        val session = holder.pageSession()
        val delegate = session.promptDelegate

        val alert = delegate.onAlertPrompt(session, AlertPrompt("Alpha", "Hello"))!!
        val shown = await("the alert") { holder.browser.uiState.value.visiblePrompt as? PagePrompt.Alert }
        assertEquals("Hello", shown.message)
        // Calls the prompt's own callback and then resolvePrompt with its id; only after both is
        // the alert's result awaited.
        shown.onDismiss()
        holder.browser.resolvePrompt(shown.id)
        alert.await("the alert's answer")

        val choices = arrayOf(
            ChoicePrompt.Choice("1", "Apple", false, false, false, null),
            ChoicePrompt.Choice("2", "Banana", false, true, false, null),
        )
        // The page's result stays pending until the menu returns a selection.
        val choice = delegate.onChoicePrompt(session, ChoicePrompt("Fruit", null, 3, choices))!!
        val menu = await("the choice") { holder.browser.uiState.value.visiblePrompt as? PagePrompt.Choice }
        assertEquals(listOf("Apple", "Banana"), menu.options.map { it.label })
        // Both ids are returned, and the page receives them as an array, compared as a set so
        // their order does not matter.
        menu.onResult(listOf("1", "2"))
        holder.browser.resolvePrompt(menu.id)
        assertTrue((choice.await("the choice's answer").value as Array<*>).toSet() == setOf("1", "2"))
        // Once resolved, no prompt is left visible.
        assertEquals(null, holder.browser.uiState.value.visiblePrompt)
    }
}
