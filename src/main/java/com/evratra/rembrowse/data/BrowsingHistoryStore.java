package com.evratra.rembrowse.data;

import java.util.List;

/**
 * Browsing history is read and written as a whole list, not per entry.
 */
public interface BrowsingHistoryStore {
    List load();

    void save(List entries);
}
