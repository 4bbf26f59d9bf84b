/*
 * Opens a PDF file and renders its pages to bitmaps on one background thread, then delivers each
 * result on the main thread. Every touch of the renderer runs under a lock on a single-thread
 * executor, so open, renders and close run in the order they were submitted. Render returns null
 * until open has stored a renderer, so open comes first. Each call returns a Request whose cancel
 * skips queued work and stops delivery.
 */
package com.evratra.rembrowse.ui.components

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.Log
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

internal open class PdfPreviewDocument(private val file: File) {
    /**
     * Callbacks are posted here so they run on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private val lock = Any()
    private var descriptor: ParcelFileDescriptor? = null
    private var renderer: PdfRenderer? = null
    /**
     * Once set by close, open and render both return null, and nothing clears it.
     */
    private var closed = false

    open fun open(onOpened: (PdfPreviewInfo?) -> Unit): Request {
        val request = Request()
        request.future = executor.submit {
            // Skips the work if it was cancelled before the thread picked it up.
            if (request.cancelled) return@submit
            val info = runCatching {
                synchronized(lock) { openLocked() }
            }.getOrElse { error ->
                Log.w("PrintScreen", "Could not open the print preview", error)
                null
            }
            // Checks again on the main thread, because cancel can arrive between the work and the
            // delivery.
            main.post { if (!request.cancelled) onOpened(info) }
        }
        return request
    }

    open fun render(pageIndex: Int, width: Int, onRendered: (Bitmap?) -> Unit): Request {
        val request = Request()
        request.future = executor.submit {
            if (request.cancelled) return@submit
            val bitmap = runCatching {
                synchronized(lock) { renderLocked(pageIndex, width) }
            }.getOrElse { error ->
                Log.w("PrintScreen", "Could not render page ${pageIndex + 1} of the print preview", error)
                null
            }
            // A cancelled request has no receiver, so its bitmap is recycled here.
            main.post { if (request.cancelled) bitmap?.recycle() else onRendered(bitmap) }
        }
        return request
    }

    open fun close() {
        // Run after queued renders so Renderer.close never races Page.render.
        executor.execute {
            synchronized(lock) {
                closed = true
                runCatching { renderer?.close() }
                runCatching { descriptor?.close() }
                renderer = null
                descriptor = null
            }
        }
    }

    private fun openLocked(): PdfPreviewInfo? {
        if (closed) return null
        val nextDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        val nextRenderer = try {
            PdfRenderer(nextDescriptor)
        } catch (error: Throwable) {
            // Closes the descriptor when the renderer cannot be built, then rethrows so the error
            // is logged and null delivered.
            runCatching { nextDescriptor.close() }
            throw error
        }
        // Stored even for an empty document so that close still releases them.
        descriptor = nextDescriptor
        renderer = nextRenderer
        if (nextRenderer.pageCount <= 0) return null

        // Page 0 is opened only to read its size, and is closed in finally because PdfRenderer
        // allows one open page at a time.
        val firstPage = nextRenderer.openPage(0)
        return try {
            PdfPreviewInfo(nextRenderer.pageCount, firstPage.width, firstPage.height)
        } finally {
            firstPage.close()
        }
    }

    private fun renderLocked(pageIndex: Int, width: Int): Bitmap? {
        val activeRenderer = renderer ?: return null
        // An index outside the document, such as 5 in a three-page file, gives null.
        if (closed || pageIndex !in 0 until activeRenderer.pageCount) return null

        val page = activeRenderer.openPage(pageIndex)
        return try {
            val pageWidth = page.width.coerceAtLeast(1)
            val pageHeight = page.height.coerceAtLeast(1)
            var renderWidth = width.coerceIn(1, 1_600)
            // Keeps the page's aspect ratio: width 800 on a 612 by 792 page gives 792 * 800 / 612,
            // which is 1035.
            var renderHeight = (pageHeight.toLong() * renderWidth / pageWidth).toInt().coerceAtLeast(1)

            // Scale the bitmap down to at most four million pixels.
            val pixels = renderWidth.toLong() * renderHeight
            // For example, 1600 by 160000 is 256 million pixels, so the scale is 0.125, giving 200
            // by 20000.
            if (pixels > 4_000_000L) {
                val scale = kotlin.math.sqrt(4_000_000.0 / pixels)
                renderWidth = (renderWidth * scale).toInt().coerceAtLeast(1)
                renderHeight = (renderHeight * scale).toInt().coerceAtLeast(1)
            }

            Bitmap.createBitmap(renderWidth, renderHeight, Bitmap.Config.ARGB_8888).also { bitmap ->
                bitmap.eraseColor(Color.WHITE)
                try {
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                } catch (error: RuntimeException) {
                    // Frees the bitmap before rethrowing, so render logs the error and delivers
                    // null.
                    bitmap.recycle()
                    throw error
                }
            }
        } finally {
            page.close()
        }
    }

    class Request {
        /**
         * Written by cancel and read on the executor and main threads.
         */
        @Volatile
        internal var cancelled = false
        internal var future: Future<*>? = null

        fun cancel() {
            cancelled = true
            // Does not interrupt a render already running; the flag then decides whether it is
            // delivered.
            future?.cancel(false)
        }
    }

    private companion object {
        /**
         * One daemon thread is shared by every instance, so work from all documents queues behind
         * each other.
         */
        val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "RemBrowse print preview").apply { isDaemon = true }
        }
    }
}
