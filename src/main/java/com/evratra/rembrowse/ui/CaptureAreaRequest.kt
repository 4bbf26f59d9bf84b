package com.evratra.rembrowse.ui

import com.evratra.rembrowse.model.PxRect
import com.evratra.rembrowse.ui.components.ScreenshotResult

/**
 * Binds one fixed area to the capture callback, whose result passes through.
 */
class CaptureAreaRequest(
    private val onCaptureScreen: suspend (PxRect) -> ScreenshotResult,
    private val area: PxRect,
) {
    suspend operator fun invoke(): ScreenshotResult = onCaptureScreen(area)
}
