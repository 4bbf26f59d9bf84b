package com.evratra.rembrowse.util

object KeyboardShortcuts {

    /**
     * Held-key repeats and any meta chord never fire. The screenshot chord wins even when the
     * terminal has focus. The terminal otherwise gets a smaller table.
     */
    fun resolve(
        keyCode: Int,
        control: Boolean,
        shift: Boolean,
        alt: Boolean,
        meta: Boolean,
        repeatCount: Int,
        terminalFocused: Boolean,
    ): BrowserShortcut? {
        // Only the first down fires, so holding a chord runs its action once.
        if (repeatCount > 0) return null
        if (meta) return null
        // Checked before the terminal branch so this chord works whichever pane has focus.
        if (isScreenshot(keyCode, control, shift, alt)) return BrowserShortcut.SCREENSHOT
        // Keys outside the terminal table return null there and never reach the page table below.
        if (terminalFocused) return resolveInTerminal(keyCode, control, shift, alt)
        if (!control && !alt && !shift && keyCode == 135) return BrowserShortcut.RELOAD
        // Shift is allowed here and only picks the search direction.
        if (!control && !alt && keyCode == 133) {
            return if (shift) BrowserShortcut.FIND_PREVIOUS else BrowserShortcut.FIND_NEXT
        }
        // Alt alone claims these codes; any other alt key returns null rather than falling
        // through.
        if (alt && !control && !shift) {
            return when (keyCode) {
                21 -> BrowserShortcut.BACK
                22 -> BrowserShortcut.FORWARD
                32 -> BrowserShortcut.FOCUS_ADDRESS_BAR
                else -> null
            }
        }
        // From here every shortcut needs control without alt.
        if (!control || alt) return null
        if (keyCode == 61) return if (shift) BrowserShortcut.PREVIOUS_TAB else BrowserShortcut.NEXT_TAB
        if (keyCode == 35) return if (shift) null else BrowserShortcut.GO_TO_ADDRESS
        // Must come before the shift check below, which rejects all other shifted codes.
        if (keyCode == 48 && shift) return BrowserShortcut.NEW_TERMINAL
        if (shift) return null
        // Code 32 means TOGGLE_BOOKMARK here but FOCUS_ADDRESS_BAR under alt. Codes 46 and 135
        // both reload.
        return when (keyCode) {
            32 -> BrowserShortcut.TOGGLE_BOOKMARK
            34 -> BrowserShortcut.FIND_IN_PAGE
            36 -> BrowserShortcut.OPEN_HISTORY
            38 -> BrowserShortcut.OPEN_DOWNLOADS
            39 -> BrowserShortcut.COMMAND_PALETTE
            40 -> BrowserShortcut.FOCUS_ADDRESS_BAR
            44 -> BrowserShortcut.PRINT
            46 -> BrowserShortcut.RELOAD
            8 -> BrowserShortcut.LAYOUT_SINGLE
            9 -> BrowserShortcut.LAYOUT_SIDE_BY_SIDE
            10 -> BrowserShortcut.LAYOUT_STACKED
            11 -> BrowserShortcut.LAYOUT_GRID
            12 -> BrowserShortcut.LAYOUT_ONE_AND_TWO
            48 -> BrowserShortcut.NEW_TAB
            51 -> BrowserShortcut.CLOSE_TAB
            55 -> BrowserShortcut.OPEN_SETTINGS
            73 -> BrowserShortcut.TOGGLE_SPLIT_VIEW
            else -> null
        }
    }

    /**
     * Order matters: 111 always cancels, 4 cancels only from a real keyboard, and the Enter codes
     * capture. Anything else passes only when it is a system key.
     */
    fun screenCaptureKey(keyCode: Int, isSystem: Boolean, fromKeyboard: Boolean): ScreenCaptureKey {
        if (keyCode == 111) return ScreenCaptureKey.CANCEL
        if (keyCode == 4 && fromKeyboard) return ScreenCaptureKey.CANCEL
        if (keyCode == 66 || keyCode == 160) return ScreenCaptureKey.CAPTURE_FOCUSED
        return if (isSystem) ScreenCaptureKey.PASS else ScreenCaptureKey.SWALLOW
    }

    /**
     * Closes only on a first press without modifiers while the find bar is shown. A focused
     * terminal or other focused chrome blocks it, and code 4 needs a real keyboard.
     */
    fun escapeClosesFindBar(
        keyCode: Int,
        findVisible: Boolean,
        noModifiers: Boolean,
        repeatCount: Int,
        terminalFocused: Boolean,
        fromKeyboard: Boolean,
        otherChromeFocused: Boolean,
    ): Boolean =
        (keyCode == 111 || (keyCode == 4 && fromKeyboard)) && findVisible && noModifiers &&
            repeatCount == 0 && !terminalFocused && !otherChromeFocused

    private fun isScreenshot(keyCode: Int, control: Boolean, shift: Boolean, alt: Boolean): Boolean =
        keyCode == 47 && control && alt && !shift

    /**
     * Unshifted control keys mostly belong to the terminal. Only tab open and close and tab
     * cycling are taken without shift.
     */
    private fun resolveInTerminal(keyCode: Int, control: Boolean, shift: Boolean, alt: Boolean): BrowserShortcut? {
        if (!control || alt) return null
        if (keyCode == 61) return if (shift) BrowserShortcut.PREVIOUS_TAB else BrowserShortcut.NEXT_TAB
        if (!shift) {
            return when (keyCode) {
                48 -> BrowserShortcut.NEW_TAB
                51 -> BrowserShortcut.CLOSE_TAB
                else -> null
            }
        }
        // Shift with 35 reaches GO_TO_ADDRESS here, while the page table returns null for that
        // chord.
        return when (keyCode) {
            35 -> BrowserShortcut.GO_TO_ADDRESS
            55 -> BrowserShortcut.OPEN_SETTINGS
            73 -> BrowserShortcut.TOGGLE_SPLIT_VIEW
            48 -> BrowserShortcut.NEW_TERMINAL
            51 -> BrowserShortcut.CLOSE_TAB
            42 -> BrowserShortcut.NEW_TAB
            39 -> BrowserShortcut.COMMAND_PALETTE
            40 -> BrowserShortcut.FOCUS_ADDRESS_BAR
            else -> null
        }
    }
}
