package com.evratra.rembrowse.viewmodel

import android.os.Looper
import androidx.core.content.FileProvider
import org.robolectric.RuntimeEnvironment
import com.evratra.rembrowse.BrowserSessionHolder
import com.evratra.rembrowse.RemBrowseApplication
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf

/** Starts the holder as the app does, with pages served from 127.0.0.1. */
abstract class HolderTest {
    protected val app: RemBrowseApplication get() = RuntimeEnvironment.getApplication() as RemBrowseApplication
    private lateinit var server: HttpServer

    /** Path to (content type, body) of what the local server answers. */
    protected open val pages: Map<String, Pair<String, ByteArray>> = mapOf(
        "/a" to page("Alpha", "apple banana Apple apple"),
        "/b" to page("Beta", "beta"),
    )

    protected fun page(title: String, text: String) =
        "text/html" to "<html><head><title>$title</title></head><body>$text</body></html>".toByteArray()

    protected fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    @Before
    fun startServer() {
        // Robolectric gives each test a new data folder, but FileProvider keeps the first one's paths.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val (type, body) = pages[exchange.requestURI.path] ?: ("text/plain" to ByteArray(0))
            exchange.responseHeaders.add("Content-Type", type)
            if (body.isEmpty()) exchange.sendResponseHeaders(404, -1)
            else exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    @After
    fun stopServer() = server.stop(0)

    protected fun newHolder() = BrowserSessionHolder(app)

    /** Loads [path] in the active pane through the address bar and waits for its title. */
    protected fun BrowserViewModel.load(path: String, title: String) {
        onAddressBarFocusChange(true)
        onAddressBarChange(url(path))
        submitAddressBar()
        awaitTrue("$title to load") { uiState.value.activeTab?.title == title }
    }
}

/** Runs the main looper until [read] gives a value, or fails after [seconds]. */
fun <T : Any> await(what: String, seconds: Long = 10, read: () -> T?): T {
    val end = System.currentTimeMillis() + seconds * 1000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        read()?.let { return it }
        check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
        Thread.sleep(10)
    }
}

fun awaitTrue(what: String, seconds: Long = 10, test: () -> Boolean) = await(what, seconds) { true.takeIf { test() } }
