package com.evratra.rembrowse.data

/**
 * Takes PNG bytes; isActive tells whether the result is still wanted, and the outcome is reported
 * through onDone, not a return value.
 */
interface ScreenshotClipboard {
    fun copyScreenshot(png: ByteArray, isActive: () -> Boolean, onDone: (Boolean) -> Unit)
}
