/*
 * Stores a thumbnail in the given ref as a side effect, then returns the full bitmap encoded as
 * PNG bytes.
 */
package com.evratra.rembrowse

import android.graphics.Bitmap
import kotlin.jvm.internal.Ref

/** Thumbnail + PNG bytes of the captured bitmap. */
internal fun encodeCapturePng(
    thumbnail: Ref.ObjectRef<Bitmap?>,
    activity: MainActivity,
    taken: Bitmap,
    thumbnailHeightPx: Int,
): ByteArray {
    thumbnail.element = activity.thumbnailOf(taken, thumbnailHeightPx)
    val bytes = java.io.ByteArrayOutputStream()
    // PNG is lossless, so the quality argument of 100 is ignored.
    taken.compress(Bitmap.CompressFormat.PNG, 100, bytes)
    return bytes.toByteArray()
}
