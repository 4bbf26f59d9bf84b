package com.evratra.rembrowse.engine

import android.graphics.Bitmap
import com.evratra.rembrowse.model.PxRect

/**
 * One layer of the page.
 *
 * [capture] returns a bitmap of this layer, which the caller draws where [bounds] says.
 * Null when it could not be taken.
 */
class PageLayer(val bounds: PxRect, val capture: suspend () -> Bitmap?)
