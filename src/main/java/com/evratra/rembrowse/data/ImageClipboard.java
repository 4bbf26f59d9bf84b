package com.evratra.rembrowse.data;

/**
 * Copies the image at url to the clipboard, with title passed alongside.
 */
public interface ImageClipboard {
    void copyImage(String url, String title);
}
