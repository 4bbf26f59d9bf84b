/*
 * Enumerates page menu commands in declaration order: link actions first, then media actions, then
 * actions on the page itself, ending with print and screenshot.
 */
package com.evratra.rembrowse.model;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** Actions the page menu can take. */
public enum PageMenuAction {
    OPEN_LINK_IN_NEW_TAB,
    OPEN_LINK_IN_SPLIT,
    COPY_LINK,
    COPY_LINK_TEXT,
    OPEN_MEDIA_IN_NEW_TAB,
    COPY_IMAGE,
    COPY_MEDIA_ADDRESS,
    BACK,
    FORWARD,
    RELOAD,
    BOOKMARK,
    COPY_PAGE_ADDRESS,
    FIND_IN_PAGE,
    PRINT,
    SCREENSHOT;

    private static final EnumEntries<PageMenuAction> $ENTRIES = EnumEntriesKt.enumEntries(values());
}
