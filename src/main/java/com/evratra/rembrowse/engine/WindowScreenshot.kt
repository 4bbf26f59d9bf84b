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
        val faces = ArrayList<Pair<PxRect, Bitmap?>>()
        try {
            for (layer in layers) {
                // Layers outside the copied area are never captured.
                if (layer.bounds.intersect(visible) == null) continue
                faces.add(layer.bounds to layer.capture())
            }
            // Pixel composing runs off the main thread.
            withContext(Dispatchers.Default) {
                ScreenshotPixels.fillIn(screen, visible, faces, holeColor)
            }
            return screen
        } catch (error: Throwable) {
            // On success the caller owns the returned bitmap, so it is recycled only on failure.
            screen.recycle()
            throw error
        } finally {
            // Layer captures are freed on every path; only [screen] leaves this method.
            faces.forEach { (_, bitmap) -> bitmap?.recycle() }
        }
    }

    /**
     * Waits for the next frame of [view] to be drawn, so the copy shows the current layout.
     *
     * The wait is capped; when it lapses, the window is copied as it is.
     */
    private suspend fun awaitNextFrame(view: View) {
        val timedOut = withTimeoutOrNull(FRAME_TIMEOUT_MS) {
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
        if (timedOut == null) Log.w(TAG, "No frame was drawn in time; copying the window as it is")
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
