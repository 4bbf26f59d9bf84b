/*
 * Models a screenshot outcome as two implementations: Copied carries the thumbnail with its pixel
 * width and height, while Failed is one shared instance with no data, so callers branch on the
 * runtime type.
 */
package com.evratra.rembrowse.ui.components

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Outcome of a screenshot: copied with a thumbnail and size, or failed.
 */
sealed interface ScreenshotResult {
    /**
     * Overrides neither equals nor hashCode, so two Copied values compare by identity, not by
     * their fields.
     */
    class Copied(val thumbnail: ImageBitmap, val width: Int, val height: Int) : ScreenshotResult

    /**
     * The only instance, so == and equals agree.
     */
    data object Failed : ScreenshotResult
}
