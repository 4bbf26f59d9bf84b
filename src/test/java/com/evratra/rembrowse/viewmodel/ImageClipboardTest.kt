/*
 * Checks that copying a base64 data: URL image through a holder's image clipboard stores the
 * decoded bytes and puts a content URI under the downloads authority on the system clipboard. The
 * URI is then read back through the app's content resolver to compare the saved file with the
 * source.
 */
package com.evratra.rembrowse.viewmodel

import android.content.ClipboardManager
import android.util.Base64
import com.evratra.rembrowse.RemBrowseApplication
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = RemBrowseApplication::class)
class ImageClipboardTest : HolderTest() {
    @Test
    fun copyImageOfADataImagePutsAContentUriOnTheClipboard() {
        val png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="
        newHolder().imageClipboard.copyImage("data:image/png;base64,$png", null)
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        // Waits through await until the primary clip's first item has a URI, so the check does not
        // depend on when copyImage finishes.
        val uri = await("the clipboard") { clipboard.primaryClip?.getItemAt(0)?.uri }
        assertEquals("content://com.evratra.rembrowse.downloads", "${uri.scheme}://${uri.authority}")
        val saved = app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        // The expected bytes come from decoding the same base64 text, so the file must hold the
        // image bytes, not the data: URL text.
        assertArrayEquals(Base64.decode(png, Base64.DEFAULT), saved)
    }
}
