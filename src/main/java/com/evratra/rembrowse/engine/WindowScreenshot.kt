package com.evratra.rembrowse.engine

import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.PixelCopy
import android.view.View
import android.view.Window
import com.evratra.rembrowse.model.PxRect
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.android.awaitFrame
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import org.mozilla.geckoview.GeckoView

/**
 * Copies a part of the on-screen window with [PixelCopy] and lets the given [PageLayer]s draw
 * their own captures over it where they overlap the copied area.
 */
internal class WindowScreenshot(private val window: Window) {

    /**
     * Copies [rect] — on-screen pixels — composes it as [layers] demand, and frees their bitmaps
     * again before it returns, whatever happens on the way.
     */
    suspend fun capture(rect: PxRect, layers: List<PageLayer>, holeColor: Int): Bitmap {
        val decorView = window.decorView
        val visible = rect.intersect(PxRect(0, 0, decorView.width, decorView.height))
            ?: throw IllegalStateException("Nothing of the window to capture in $rect")
        awaitNextFrame(decorView)
        val screen = copyWindow(visible)
        val layerCaptures = ArrayList<Pair<PxRect, Bitmap?>>()
        try {
            for (layer in layers) {
                // Layers outside the copied area are never captured.
                if (layer.bounds.intersect(visible) == null) continue
                layerCaptures.add(layer.bounds to layer.capture())
            }
            // Pixel composing runs off the main thread.
            withContext(Dispatchers.Default) {
                ScreenshotPixels.fillIn(screen, visible, layerCaptures, holeColor)
            }
            return screen
        } catch (error: Throwable) {
            // On success the caller owns the returned bitmap, so it is recycled only on failure.
            screen.recycle()
            throw error
        } finally {
            // Layer captures are freed on every path; only [screen] leaves this method.
            layerCaptures.forEach { (_, bitmap) -> bitmap?.recycle() }
        }
    }

    /**
     * Waits for the next frame of [view] to be drawn, so the copy shows the current layout.
     *
     * The wait is capped; when it lapses, the window is copied as it is.
     */
    private suspend fun awaitNextFrame(view: View) {
        val frame = withTimeoutOrNull(FRAME_TIMEOUT_MS) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Resumes once the next frame has been committed; forces one by invalidating.
                suspendCancellableCoroutine<Unit> { cont ->
                    val observer = view.viewTreeObserver
                    val listener = Runnable { if (cont.isActive) cont.resume(Unit) }
                    observer.registerFrameCommitCallback(listener)
                    cont.invokeOnCancellation {
                        // Cancellation may run on any thread, so unregistering is posted to the
                        // view's thread, and skipped once the observer is no longer alive.
                        view.post { if (observer.isAlive) observer.unregisterFrameCommitCallback(listener) }
                    }
                    view.invalidate()
                }
            } else {
                awaitFrame()
                awaitFrame()
                // Without frame commit callbacks, wait two frames and a short settle delay.
                delay(FRAME_SETTLE_MS)
            }
        }

        // The block only returns null when the timeout lapsed; a finished wait yields Unit.
        if (frame == null) Log.w(TAG, "No frame was drawn in time; copying the window as it is")
    }

    private suspend fun copyWindow(rect: PxRect): Bitmap {
        val bitmap = Bitmap.createBitmap(rect.width, rect.height, Bitmap.Config.ARGB_8888)
        return suspendCancellableCoroutine { cont ->
            try {
                PixelCopy.request(
                    window,
                    Rect(rect.left, rect.top, rect.right, rect.bottom),
                    bitmap,
                    { result ->
                        if (result == PixelCopy.SUCCESS) {
                            // If the caller was cancelled before the copy finished, the bitmap is
                            // recycled here instead of being leaked.
                            cont.resume(bitmap) { _, picture, _ -> picture.recycle() }
                        } else {
                            bitmap.recycle()
                            // The bitmap is freed first; only a still-waiting caller gets the
                            // failure.
                            if (cont.isActive) cont.resumeWithException(
                                IllegalStateException("PixelCopy failed with $result"),
                            )
                        }
                    },
                    Handler(Looper.getMainLooper()),
                )
            } catch (e: IllegalArgumentException) {
                // The request can throw before any callback runs; the bitmap is freed and the
                // failure reported as IllegalStateException.
                bitmap.recycle()
                cont.resumeWithException(IllegalStateException("The window can't be copied", e))
            }
        }
    }

    private companion object {
        private const val FRAME_SETTLE_MS = 34L

        private const val FRAME_TIMEOUT_MS = 500L

        private const val TAG = "WindowScreenshot"
    }
}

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
