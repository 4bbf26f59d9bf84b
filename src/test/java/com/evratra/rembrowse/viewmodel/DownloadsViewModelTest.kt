/*
 * Checks downloads end to end. A page navigates to a served file, the download is held as a
 * pending request until answered, then it is saved, reported in a notice and kept for a new
 * holder; a print preview is also saved as a PDF download. finished() polls for the first item no
 * longer in progress and asserts that it completed.
 */
package com.evratra.rembrowse.viewmodel

import com.evratra.rembrowse.BrowserSessionHolder
import com.evratra.rembrowse.RemBrowseApplication
import com.evratra.rembrowse.model.DownloadItem
import com.evratra.rembrowse.model.DownloadStatus
import java.io.File
import org.mozilla.geckoview.GeckoView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = RemBrowseApplication::class)
class DownloadsViewModelTest : HolderTest() {
    /**
     * 300,000 bytes, so receivedBytes can be compared with an exact size.
     */
    private val file = ByteArray(300_000) { it.toByte() }
    override val pages = super.pages + ("/file.bin" to ("application/octet-stream" to file))

    /**
     * The wait ends on any finished state; the status assertion then tells COMPLETED apart from
     * the others.
     */
    private fun BrowserSessionHolder.finished(): DownloadItem = await("a finished download") {
        downloads.uiState.value.items.firstOrNull()?.takeUnless { it.isInProgress }
    }.also { assertEquals(DownloadStatus.COMPLETED, it.status) }

    @Test
    fun askedDownloadIsHeldThenSavedAndKeptInHistory() {
        val holder = newHolder()
        holder.browser.load("/a", "Alpha")
        holder.browser.navigatePane(0, url("/file.bin"))
        // Nothing is downloaded until the request is answered, so the item list is still empty
        // here.
        val request = await("the held request") { holder.downloads.uiState.value.pendingRequest }
        // The name is taken from the url's last segment.
        assertEquals("file.bin", request.fileName)
        assertTrue(holder.downloads.uiState.value.items.isEmpty())

        holder.downloads.answerPendingRequest(accept = true)
        val item = holder.finished()
        assertEquals(file.size.toLong(), item.receivedBytes)
        assertEquals(url("/file.bin"), item.sourceUrl)
        assertEquals(item.id, holder.downloads.uiState.value.notice?.itemId)
        // A new holder lists the same item, so it was stored.
        assertEquals(listOf(item), newHolder().downloads.uiState.value.items)
    }

    @Test
    fun printPreviewIsSavedAsAPdfDownload() {
        val holder = newHolder()
        holder.browser.load("/a", "Alpha")
        // The page prints only while a view shows it, as the screen does.
        holder.engine.attachSessionToView(holder.browser.uiState.value.activeTabId!!, GeckoView(app))
        holder.browser.printPage()
        val preview = await("the print preview") { holder.browser.printPreview.value }
        // The preview file must start with the PDF header %PDF.
        assertEquals("%PDF", File(preview.pdfPath).readBytes().copyOf(4).decodeToString())

        assertTrue(holder.browser.savePrintPreviewAsPdf("Alpha"))
        assertNull(holder.browser.printPreview.value)
        val item = holder.finished()
        assertEquals("application/pdf", item.mimeType)
        // The given title gets the .pdf extension.
        assertEquals("Alpha.pdf", item.fileName)
        assertTrue(item.receivedBytes > 0)
    }
}
