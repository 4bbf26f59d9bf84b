/*
 * Adapts ImageClipboard.copyImage into a two-argument function, passing the source and the
 * nullable type through unchanged.
 */
package com.evratra.rembrowse

import com.evratra.rembrowse.data.ImageClipboard

internal class CopyImageReference(private val clipboard: ImageClipboard) : (String, String?) -> Unit {
    override fun invoke(source: String, type: String?) {
        clipboard.copyImage(source, type)
    }
}
