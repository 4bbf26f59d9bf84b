/*
 * Copies a PDF already on disk into the print framework's destination on a background thread,
 * reports each outcome back on the main thread, and deletes the file once the print job ends. The
 * layout step describes one document without a page count, and the write step always sends the
 * whole file.
 */
package com.evratra.rembrowse.engine

import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.Executors

/**
 * Hands a PDF that is already on disk to the system print dialog, and deletes the
 * file once printing is finished.
 */
class PdfFilePrintAdapter(
    private val file: File,
    private val documentName: String,
    private val onDone: () -> Unit = {},
) : PrintDocumentAdapter() {

    private companion object {
        /**
         * One thread is shared by every instance, so copies and deletions run one at a time in the
         * order they were queued. A deletion queued by onFinish therefore runs after any copy
         * queued before it.
         */
        private val ioExecutor = Executors.newSingleThreadExecutor()
    }

    override fun onLayout(
        attributes: PrintAttributes?,
        newAttributes: PrintAttributes,
        cancellationSignal: CancellationSignal?,
        callback: LayoutResultCallback,
        extras: Bundle?,
    ) {
        if (cancellationSignal?.isCanceled == true) {
            callback.onLayoutCancelled()
            return
        }
        // Passing true reports the layout as changed.
        callback.onLayoutFinished(
            PrintDocumentInfo.Builder(documentName)
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .build(),
            true,
        )
    }

    override fun onWrite(
        pages: Array<out PageRange>?,
        destination: ParcelFileDescriptor,
        cancellationSignal: CancellationSignal?,
        callback: WriteResultCallback,
    ) {
        // The requested pages are ignored: the whole file is copied and reported as all pages.
        ioExecutor.execute {
            // null on success, otherwise the reason shown by the print dialog.
            val failure: String? = try {
                file.inputStream().use { input ->
                    FileOutputStream(destination.fileDescriptor).use { output ->
                        input.copyTo(output)
                    }
                }
                null
            } catch (e: IOException) {
                Log.w("GeckoPagePrinter", "Could not hand the PDF to the print dialog", e)
                // This text is shown when the exception carries no message.
                e.message ?: "Could not read the page"
            }

            mainHandler.post {
                // Cancellation is checked only after the copy has finished, so a cancelled job
                // still copies the whole file first.
                if (cancellationSignal?.isCanceled == true) {
                    callback.onWriteCancelled()
                } else if (failure != null) {
                    callback.onWriteFailed(failure)
                } else {
                    callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
                }
            }
        }
    }

    override fun onFinish() {
        // onDone runs at once on the calling thread, before the queued deletion.
        ioExecutor.execute { file.delete() }
        onDone()
    }

    private val mainHandler = Handler(Looper.getMainLooper())
}
