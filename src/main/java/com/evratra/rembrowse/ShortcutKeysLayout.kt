package com.evratra.rembrowse

import android.content.Context
import android.view.KeyEvent
import android.widget.FrameLayout

/**
 * Lets [interceptBeforeIme] consume key events before the IME sees them and
 * passes everything else through unchanged.
 */
internal class ShortcutKeysLayout(
    context: Context,
    private val interceptBeforeIme: (KeyEvent) -> Boolean,
) : FrameLayout(context) {
    /**
     * When the callback returns true the event stops here; otherwise normal pre-IME dispatch runs.
     */
    override fun dispatchKeyEventPreIme(event: KeyEvent): Boolean =
        interceptBeforeIme(event) || super.dispatchKeyEventPreIme(event)
}
