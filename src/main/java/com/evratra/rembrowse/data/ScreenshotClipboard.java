package com.evratra.rembrowse.data;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Takes PNG bytes; completion and failure are reported through the two callbacks, not a return
 * value.
 */
public interface ScreenshotClipboard {
    void copyScreenshot(byte[] png, Function0 onDone, Function1 onFailure);
}
