package com.evratra.rembrowse.util;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

// What a key means while the browser is framing a screenshot.
public enum ScreenCaptureKey {
    /**
     * Code 111, or 4 when the back press is flagged.
     */
    CANCEL,
    // Enter or numpad Enter.
    CAPTURE_FOCUSED,
    // Any other key, consumed.
    SWALLOW,
    // Any other key, handed on.
    PASS;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
