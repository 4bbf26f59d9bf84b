package com.evratra.rembrowse.engine

import android.util.Log
import android.view.TextureView
import android.view.ViewGroup
import androidx.core.view.children
import com.evratra.rembrowse.model.PageRendering
import org.mozilla.geckoview.GeckoView

/**
 * How the view draws its pages.
 *
 *  - [PageRendering.DIRECT]: GeckoView's default backend is left as it is.
 *  - [PageRendering.STANDARD]: the TextureView backend, with its listener wrapped in
 *    [OncePerTextureListener].
 *  - [PageRendering.LEGACY]: the TextureView backend, unwrapped.
 *
 * If STANDARD finds no TextureView listener to wrap, a warning is logged and the page
 * is drawn by the plain TextureView backend.
 */
fun GeckoView.usePageRendering(rendering: PageRendering) {
    when (rendering) {
        PageRendering.DIRECT -> Unit
        PageRendering.STANDARD -> {
            setViewBackend(GeckoView.BACKEND_TEXTURE_VIEW)
            // The backend is switched before the search, because the search below looks for a
            // TextureView child of this view.
            if (!setUpSurfaceOncePerTexture()) {
                Log.w("PageSurface", "This GeckoView has no TextureView to tame; pages are drawn as in 0.13.2")
            }
        }
        PageRendering.LEGACY -> setViewBackend(GeckoView.BACKEND_TEXTURE_VIEW)
    }
}

/**
 * Wraps the listener of the view's own TextureView in [OncePerTextureListener], once.
 * Returns false if there is no TextureView or no listener to wrap.
 */
fun ViewGroup.setUpSurfaceOncePerTexture(): Boolean {
    // Only direct children are searched, and the first TextureView found is the one used.
    val texture = children.filterIsInstance<TextureView>().firstOrNull() ?: return false
    val current = texture.surfaceTextureListener ?: return false
    // A listener that is already wrapped is left alone, so repeated calls never nest one gate
    // inside another.
    if (current !is OncePerTextureListener) {
        texture.surfaceTextureListener = OncePerTextureListener(current)
    }
    return true
}

/**
 * Lets the next frame through the gate, if the view's TextureView has one.
 *
 * Called from [PaneGeckoView.requestNewSurface].
 */
fun ViewGroup.letNextTextureFrameThrough() {
    // Views without a wrapped listener, such as DIRECT or LEGACY ones, make this a no-op.
    val texture = children.filterIsInstance<TextureView>().firstOrNull() ?: return
    (texture.surfaceTextureListener as? OncePerTextureListener)?.letNextFrameThrough()
}
