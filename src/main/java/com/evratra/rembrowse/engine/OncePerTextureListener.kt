/*
 * Throttles a TextureView's frame callbacks: other callbacks reach the delegate unchanged through
 * Kotlin delegation, and each arming lets one frame update through.
 */
package com.evratra.rembrowse.engine

import android.graphics.SurfaceTexture
import android.view.TextureView

/**
 * Forwards everything to [delegate] except frame updates, of which only the one after
 * each call to [letNextFrameThrough] goes through.
 */
class OncePerTextureListener(
    private val delegate: TextureView.SurfaceTextureListener,
) : TextureView.SurfaceTextureListener by delegate {

    private var passNextFrame = false

    /** Lets the next frame update through to the delegate. */
    fun letNextFrameThrough() { passNextFrame = true }

    /**
     * Several arms before a frame still pass just one update; updates arriving while unarmed are
     * dropped, not queued.
     */
    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        if (passNextFrame) {
            passNextFrame = false
            delegate.onSurfaceTextureUpdated(surface)
        }
    }
}
