package com.evratra.rembrowse.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import com.evratra.rembrowse.ui.components.ScreenCaptureState

/**
 * Transient browser-chrome UI state: which overlays are open, pending focus requests
 * and the screen-capture state.
 */
class BrowserChromeState {
    /** When set, the next Enter key-up event is swallowed. */
    var swallowNextEnterUp = false

    var showTabSwitcher by mutableStateOf(false)

    var showCommandPalette by mutableStateOf(false)

    var showBookmarks by mutableStateOf(false)

    /** Whether the go-to-address prompt is shown; changed via [toggleGoToAddress]/[closeGoToAddress]. */
    var showGoToAddress by mutableStateOf(false)
        /**
         * Private setter so opening always goes through toggleGoToAddress, which also closes the
         * palette and the tab switcher.
         */
        private set

    val addressBarFocusRequester: FocusRequester = FocusRequester()

    /**
     * Bumped on every address-bar focus request instead of holding a one-shot boolean,
     * so repeated requests are observed too.
     */
    internal var addressFocusRequests by mutableIntStateOf(0)
        private set

    /** Set when the page content should take focus; see [focusContent]. */
    internal var pendingContentFocus by mutableStateOf(false)

    /** True while the tab-selector panel's search field holds focus. */
    var isTabSearchFocused by mutableStateOf(false)

    val screenCapture: ScreenCaptureState = ScreenCaptureState()

    /** See [focusTabSearch]. */
    internal var tabSearchFocusRequests by mutableIntStateOf(0)
        private set

    /** Opening the prompt closes the command palette and the tab switcher. */
    fun toggleGoToAddress() {
        // Closing leaves the other overlays as they are; only opening closes them.
        if (showGoToAddress) {
            showGoToAddress = false
            return
        }
        showCommandPalette = false
        showTabSwitcher = false
        showGoToAddress = true
    }

    fun closeGoToAddress() {
        showGoToAddress = false
    }

    fun focusAddressBar() {
        // Close the tab switcher and let the address bar take focus instead of the content.
        showTabSwitcher = false
        pendingContentFocus = false
        // Going from n to n+1 is a fresh change even if the previous request was never acted on.
        addressFocusRequests += 1
    }

    /** Requests address-bar focus again without touching any overlay. */
    fun refocusAddressBar() {
        // Cleared here too, so a content request still pending does not outlive this address-bar
        // request.
        pendingContentFocus = false
        addressFocusRequests += 1
    }

    /** Focuses the tab-selector panel's own search field — see [tabSearchFocusRequests]. */
    fun focusTabSearch() {
        // A counter like addressFocusRequests, so two calls in a row still change observable
        // state.
        tabSearchFocusRequests += 1
    }

    /** A content focus request — see [pendingContentFocus]. */
    fun focusContent() {
        pendingContentFocus = true
    }
}
