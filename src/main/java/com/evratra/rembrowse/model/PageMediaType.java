/*
 * Classifies a page menu hit by media kind; $ENTRIES keeps the values in declaration order for
 * iteration.
 */
package com.evratra.rembrowse.model;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** What kind of media a page-menu hit landed on; NONE for plain page/text. */
public enum PageMediaType {
    NONE,
    IMAGE,
    VIDEO,
    AUDIO;

    private static final EnumEntries<PageMediaType> $ENTRIES = EnumEntriesKt.enumEntries(values());
}
