/*
 * Mutable pixel bounds of an overlay, an origin plus a size, with an optional hint rectangle
 * stored beside them.
 */
package com.evratra.rembrowse.ui.components

import com.evratra.rembrowse.model.PxRect

/**
 * An overlay's frame, in pixels.
 */
internal class OverlayFrame {
    var originX = 0
    var originY = 0
    var width = 0
    var height = 0

    /**
     * Stored and returned as is; window ignores it.
     */
    var hint: PxRect? = null

    /**
     * Builds a new PxRect on each read from originX, originY, originX plus width, originY plus
     * height; origin 10, 20 with size 100 by 50 gives 10, 20, 110, 70.
     */
    val window: PxRect
        get() {
            return PxRect(originX, originY, originX + width, originY + height)
        }
}
