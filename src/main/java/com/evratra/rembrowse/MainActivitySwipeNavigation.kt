package com.evratra.rembrowse

import com.evratra.rembrowse.engine.SwipeDirection
import com.evratra.rembrowse.engine.SwipeNavigation
import com.evratra.rembrowse.viewmodel.BrowserViewModel
import org.mozilla.geckoview.GeckoView

/**
 * Swipe navigation for one GeckoView pane. The settings are read from the
 * current UI state on every call, so toggling them takes effect at once.
 */
internal class MainActivitySwipeNavigation(
    private val browser: BrowserViewModel,
    private val activity: MainActivity,
    private val view: GeckoView,
) : SwipeNavigation {
    override val enabled: Boolean
        get() = browser.uiState.value.settings.swipeNavigation
    override val reverseDirection: Boolean
        get() = browser.uiState.value.settings.reverseSwipeDirection

    override fun canGo(direction: SwipeDirection): Boolean {
        val state = browser.uiState.value
        // A view with no mapped tab, or whose tab is gone from the state, can't navigate either
        // way.
        val tab = state.tabs.find { it.id == activity.paneViewTabs[view] } ?: return false
        return when (direction) {
            // Back is decided by the UI state with the tab; forward reads only the tab's own flag.
            SwipeDirection.BACK -> state.canNavigateBack(tab)
            SwipeDirection.FORWARD -> tab.canGoForward
        }
    }

    override fun go(direction: SwipeDirection) {
        val tabId = activity.paneViewTabs[view] ?: return
        // A negative index means the tab isn't shown in any pane.
        val index = browser.uiState.value.paneIndexOf(tabId).takeIf { it >= 0 } ?: return
        // The view model navigates by pane index, not by tab id.
        when (direction) {
            SwipeDirection.BACK -> browser.goBack(index)
            SwipeDirection.FORWARD -> browser.goForward(index)
        }
    }
}
