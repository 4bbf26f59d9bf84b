/*
 * Lists the states a download can be in; getEntries exposes them as a Kotlin entries list built
 * once.
 */
package com.evratra.rembrowse.model;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum DownloadStatus {
    IN_PROGRESS,
    COMPLETED,
    FAILED,
    CANCELLED;

    private static final EnumEntries<DownloadStatus> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<DownloadStatus> getEntries() {
        return $ENTRIES;
    }
}
