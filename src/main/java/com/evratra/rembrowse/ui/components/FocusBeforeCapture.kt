package com.evratra.rembrowse.ui.components

import java.lang.ref.WeakReference

/**
 * Tagged union recording what had focus before the capture, so focus can be
 * put back where it came from afterwards.
 */
internal sealed interface FocusBeforeCapture {
    /**
     * Nothing had focus before the capture.
     */
    data object Nothing : FocusBeforeCapture
    data object Page : FocusBeforeCapture

    /**
     * `view` is the view that had focus. It is wrapped in [WeakReference] so
     * the view is not retained by this state; the reference may therefore
     * return null.
     */
    class View(val view: WeakReference<android.view.View>) : FocusBeforeCapture

    /**
     * Not a data class, so two instances with equal text are never equal.
     */
    class AddressBar(val typed: String) : FocusBeforeCapture
    data object TabSearch : FocusBeforeCapture
}
