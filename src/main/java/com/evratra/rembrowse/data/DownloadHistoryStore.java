package com.evratra.rembrowse.data;

import java.util.List;

/**
 * Download history is read and written as a whole list, not per entry.
 */
public interface DownloadHistoryStore {
    List load();

    void save(List entries);
}
