package com.evratra.rembrowse.data;

import java.io.IOException;

/**
 * Creates download targets by file name; exists lets callers check for a clash before create.
 */
public interface DownloadStorage {
    DownloadTarget create(String sourceUrl, String fileName) throws IOException;

    boolean exists(String fileName);

    String getLocationLabel();

    boolean isSharedFolder();
}
