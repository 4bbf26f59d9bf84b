package com.evratra.rembrowse.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.ByteArrayOutputStream
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import org.mozilla.geckoview.GeckoRuntime
import org.mozilla.geckoview.GeckoWebExecutor
import org.mozilla.geckoview.WebRequest
import org.mozilla.geckoview.WebResponse

/**
 * Puts images on the Android clipboard as content URIs: images from pages (data: addresses
 * decoded here, web addresses fetched through Gecko, so the page's cookies apply) and screenshots.
 */
class GeckoImageClipboard(context: Context, runtime: GeckoRuntime) : ImageClipboard, ScreenshotClipboard {

    private val files = ClipboardImageFiles(context)
    private val fetcher = GeckoWebExecutor(runtime)
    private val worker = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Counts copies; a copy is saved only while no newer one has started. */
    private val latest = AtomicLong()

    override fun copyImage(url: String, pageUrl: String?) {
        val copy = latest.incrementAndGet()
        if (url.startsWith("data:", ignoreCase = true)) {
            worker.execute { place(ClipboardImages.fromDataUrl(url), "image", { copy == latest.get() }) {} }
            return
        }
        val request = WebRequest.Builder(url).apply { if (pageUrl != null) referrer(pageUrl) }.build()
        fetcher.fetch(request).accept({ response ->
            worker.execute { place(response?.let(::imageOf), "image", { copy == latest.get() }) {} }
        }, { error ->
            Log.w(TAG, "Couldn't fetch the image", error)
        })
    }

    override fun copyScreenshot(png: ByteArray, isActive: () -> Boolean, onDone: (Boolean) -> Unit) {
        val copy = latest.incrementAndGet()
        worker.execute { place(ClipboardImage(png, "image/png"), "screenshot", { isActive() && copy == latest.get() }, onDone) }
    }

    /** Reads the response body within the size cap; only bytes that sniff as an image count. */
    private fun imageOf(response: WebResponse): ClipboardImage? {
        if (response.statusCode !in 200..299) return null.also { response.body?.close() }
        val bytes = response.body?.use(ClipboardImages::readLimited) ?: return null
        return ClipboardImages.sniff(bytes)?.let { ClipboardImage(bytes, it) }
    }

    /** Saves the image (formats other apps may not read become PNG) and puts it on the clipboard. */
    private fun place(image: ClipboardImage?, name: String, wanted: () -> Boolean, onDone: (Boolean) -> Unit) {
        val saved = try {
            image?.let(::clipboardForm)?.let { files.save(it, name, wanted) }
        } catch (e: Exception) {
            Log.w(TAG, "Couldn't save the image", e)
            null
        }
        mainHandler.post { onDone(saved != null && files.putOnClipboard(saved, name)) }
    }

    private fun clipboardForm(image: ClipboardImage): ClipboardImage? {
        if (ClipboardImages.keepsItsFormat(image.mimeType)) return image
        val bitmap = BitmapFactory.decodeByteArray(image.bytes, 0, image.bytes.size) ?: return null
        val png = ByteArrayOutputStream().use { out ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            out.toByteArray()
        }
        bitmap.recycle()
        return ClipboardImage(png, "image/png")
    }

    private companion object {
        const val TAG = "GeckoImageClipboard"
    }
}
