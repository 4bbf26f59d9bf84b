package com.evratra.rembrowse.ui

import android.graphics.Bitmap
import com.evratra.rembrowse.model.PxRect

/**
 * Binds one fixed area to the capture callback, whose null passes through.
 */
class CaptureAreaRequest(
    private val onCaptureScreen: suspend (PxRect) -> Bitmap?,
    private val area: PxRect,
) {
    suspend operator fun invoke(): Bitmap? = onCaptureScreen(area)
}
