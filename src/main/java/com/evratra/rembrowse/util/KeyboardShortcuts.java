package com.evratra.rembrowse.util;

public final class KeyboardShortcuts {

    public static final KeyboardShortcuts INSTANCE = new KeyboardShortcuts();

    private KeyboardShortcuts() {}

    /**
     * Held-key repeats and any meta chord never fire. The screenshot chord wins even when the
     * terminal has focus. The terminal otherwise gets a smaller table.
     */
    public final BrowserShortcut resolve(int keyCode, boolean control, boolean shift, boolean alt, boolean meta, int repeatCount, boolean terminalFocused) {
        boolean screenshot;
        // Only the first down fires, so holding a chord runs its action once.
        if (repeatCount > 0) {
            return null;
        }
        if (meta) {
            return null;
        }
        // Checked before the terminal branch so this chord works whichever pane has focus.
        screenshot = INSTANCE.isScreenshot(keyCode, control, shift, alt);
        if (screenshot) {
            return BrowserShortcut.SCREENSHOT;
        }
        // Keys outside the terminal table return null there and never reach the page table below.
        if (terminalFocused) {
            return INSTANCE.resolveInTerminal(keyCode, control, shift, alt);
        }
        if (!control && !alt && !shift && keyCode == 135) {
            return BrowserShortcut.RELOAD;
        }
        // Shift is allowed here and only picks the search direction.
        if (!control && !alt && keyCode == 133) {
            return shift ? BrowserShortcut.FIND_PREVIOUS : BrowserShortcut.FIND_NEXT;
        }
        // Alt alone claims these codes; any other alt key returns null rather than falling
        // through.
        if (alt && !control && !shift) {
            if (keyCode == 21) {
                return BrowserShortcut.BACK;
            }
            if (keyCode == 22) {
                return BrowserShortcut.FORWARD;
            }
            if (keyCode == 32) {
                return BrowserShortcut.FOCUS_ADDRESS_BAR;
            }
            return null;
        }
        // From here every shortcut needs control without alt.
        if (!control || alt) {
            return null;
        }
        if (keyCode == 61) {
            return shift ? BrowserShortcut.PREVIOUS_TAB : BrowserShortcut.NEXT_TAB;
        }
        if (keyCode == 35) {
            return shift ? null : BrowserShortcut.GO_TO_ADDRESS;
        }
        // Must come before the shift check below, which rejects all other shifted codes.
        if (keyCode == 48 && shift) {
            return BrowserShortcut.NEW_TERMINAL;
        }
        if (shift) {
            return null;
        }
        // Code 32 means TOGGLE_BOOKMARK here but FOCUS_ADDRESS_BAR under alt. Codes 46 and 135
        // both reload.
        switch (keyCode) {
            case 32:
                return BrowserShortcut.TOGGLE_BOOKMARK;
            case 34:
                return BrowserShortcut.FIND_IN_PAGE;
            case 36:
                return BrowserShortcut.OPEN_HISTORY;
            case 38:
                return BrowserShortcut.OPEN_DOWNLOADS;
            case 39:
                return BrowserShortcut.COMMAND_PALETTE;
            case 40:
                return BrowserShortcut.FOCUS_ADDRESS_BAR;
            case 44:
                return BrowserShortcut.PRINT;
            case 46:
                return BrowserShortcut.RELOAD;
            default:
                switch (keyCode) {
                    case 8:
                        return BrowserShortcut.LAYOUT_SINGLE;
                    case 9:
                        return BrowserShortcut.LAYOUT_SIDE_BY_SIDE;
                    case 10:
                        return BrowserShortcut.LAYOUT_STACKED;
                    case 11:
                        return BrowserShortcut.LAYOUT_GRID;
                    case 12:
                        return BrowserShortcut.LAYOUT_ONE_AND_TWO;
                    default:
                        switch (keyCode) {
                            case 48:
                                return BrowserShortcut.NEW_TAB;
                            case 51:
                                return BrowserShortcut.CLOSE_TAB;
                            case 55:
                                return BrowserShortcut.OPEN_SETTINGS;
                            case 73:
                                return BrowserShortcut.TOGGLE_SPLIT_VIEW;
                            default:
                                return null;
                        }
                }
        }
    }

    /**
     * Order matters: 111 always cancels, 4 cancels only with backPressed, and the Enter codes
     * capture. Anything else passes only while capture is active.
     */
    public final ScreenCaptureKey screenCaptureKey(int keyCode, boolean screenCaptureActive, boolean backPressed) {
        if (keyCode == 111) {
            return ScreenCaptureKey.CANCEL;
        }
        if (keyCode == 4 && backPressed) {
            return ScreenCaptureKey.CANCEL;
        }
        if (keyCode == 66 || keyCode == 160) {
            return ScreenCaptureKey.CAPTURE_FOCUSED;
        }
        return screenCaptureActive ? ScreenCaptureKey.PASS : ScreenCaptureKey.SWALLOW;
    }

    /**
     * Closes only on a first press while the find bar is shown and edited. Shift or meta blocks
     * it, and code 4 needs alt.
     */
    public final boolean escapeClosesFindBar(int keyCode, boolean findVisible, boolean findEditing, int repeatCount, boolean shift, boolean alt, boolean meta) {
        return ((keyCode == 111) || (keyCode == 4 && alt)) && findVisible && findEditing && repeatCount == 0 && !shift && !meta;
    }

    private final boolean isScreenshot(int keyCode, boolean control, boolean shift, boolean alt) {
        return keyCode == 47 && control && alt && !shift;
    }

    /**
     * Unshifted control keys mostly belong to the terminal. Only tab open and close and tab
     * cycling are taken without shift.
     */
    private final BrowserShortcut resolveInTerminal(int keyCode, boolean control, boolean shift, boolean alt) {
        if (!control || alt) {
            return null;
        }
        if (keyCode == 61) {
            return shift ? BrowserShortcut.PREVIOUS_TAB : BrowserShortcut.NEXT_TAB;
        }
        if (!shift) {
            if (keyCode == 48) {
                return BrowserShortcut.NEW_TAB;
            }
            if (keyCode != 51) {
                return null;
            }
            return BrowserShortcut.CLOSE_TAB;
        }
        // Shift with 35 reaches GO_TO_ADDRESS here, while the page table returns null for that
        // chord.
        if (keyCode != 35) {
            if (keyCode == 55) {
                return BrowserShortcut.OPEN_SETTINGS;
            }
            if (keyCode == 73) {
                return BrowserShortcut.TOGGLE_SPLIT_VIEW;
            }
            if (keyCode == 48) {
                return BrowserShortcut.NEW_TERMINAL;
            }
            if (keyCode == 51) {
                return BrowserShortcut.CLOSE_TAB;
            }
            if (keyCode == 42) {
                return BrowserShortcut.NEW_TAB;
            }
            if (keyCode == 39) {
                return BrowserShortcut.COMMAND_PALETTE;
            }
            if (keyCode == 40) {
                return BrowserShortcut.FOCUS_ADDRESS_BAR;
            }
            return null;
        }
        return BrowserShortcut.GO_TO_ADDRESS;
    }
}
