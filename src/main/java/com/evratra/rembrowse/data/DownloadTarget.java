package com.evratra.rembrowse.data;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output is written through openOutput, then kept with commit or dropped with discard.
 */
public interface DownloadTarget {
    String commit();

    void discard();

    String getFileName();

    OutputStream openOutput() throws IOException;
}
