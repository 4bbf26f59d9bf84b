package com.evratra.rembrowse.engine

import android.graphics.Bitmap
import android.util.Log
import com.evratra.rembrowse.model.PxRect
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import org.mozilla.geckoview.GeckoView

/**
 * A Gecko engine view's live page pixels as a layer positioned in window coordinates. A view that
 * is detached, hidden, unsized, or has no session yet has nothing to capture, so it yields no layer.
 */
fun GeckoView.asPageLayer(): PageLayer? {
    if (!isAttachedToWindow || !isShown || session == null || width <= 0 || height <= 0) return null
    val location = IntArray(2)
    // A view at (0, 120) sized 1080×1800 gives bounds 0, 120, 1080, 1920.
    getLocationInWindow(location)
    val bounds = PxRect(
        left = location[0],
        top = location[1],
        right = location[0] + width,
        bottom = location[1] + height,
    )
    // Bounds are taken now, but pixels are only captured when the layer's lambda runs.
    return PageLayer(bounds) { awaitPagePixels(this) }
}

/** The view's current page pixels, or null when the capture fails. */
private suspend fun awaitPagePixels(view: GeckoView): Bitmap? = suspendCancellableCoroutine { continuation ->
    view.capturePixels().accept(
        // A bitmap that arrives after cancellation is recycled rather than leaked.
        { bitmap -> continuation.resume(bitmap) { _, leaked, _ -> leaked?.recycle() } },
        { error ->
            // A failed capture yields no pixels.
            Log.w("WindowScreenshot", "The page's pixels couldn't be captured", error)
            // Resumes only while the caller still waits, so a cancelled caller is left alone.
            if (continuation.isActive) continuation.resume(null)
        },
    )
}
