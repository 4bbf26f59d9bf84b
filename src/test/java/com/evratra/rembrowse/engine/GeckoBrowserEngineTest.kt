/*
 * Runs a real GeckoBrowserEngine, on a runtime from createRuntime, against a JDK HttpServer on a
 * loopback port chosen by the system. The server answers /a with a small HTML page titled Alpha
 * and every other path with an application/zip body. A Recorder listener collects the navigation
 * updates, downloads and permission asks the engine reports. Engine events arrive asynchronously,
 * so each test polls with awaitTrue before checking. The permission test also builds a second
 * engine to read a decision back from the shared preference store.
 */
package com.evratra.rembrowse.engine

import com.evratra.rembrowse.ActivityPermissionBridge
import com.evratra.rembrowse.data.SharedPrefsSitePermissionStore
import com.evratra.rembrowse.model.DownloadRequest
import com.evratra.rembrowse.model.PageContextMenu
import com.evratra.rembrowse.model.PagePrompt
import com.evratra.rembrowse.model.PermissionAnswer
import com.evratra.rembrowse.model.SitePermissionEntry
import com.evratra.rembrowse.model.SitePermissionKind
import com.evratra.rembrowse.model.SitePermissionState
import com.evratra.rembrowse.viewmodel.awaitTrue
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.geckoview.GeckoSession.PermissionDelegate
import org.mozilla.geckoview.GeckoSession.PermissionDelegate.ContentPermission
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GeckoBrowserEngineTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Port 0 lets the system pick a free port, which url() reads back from the bound address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    @Before
    fun serve() {
        server.createContext("/") { exchange ->
            val (type, body) = when (exchange.requestURI.path) {
                "/a" -> "text/html" to "<html><head><title>Alpha</title></head><body>A page</body></html>"
                else -> "application/zip" to "PK-bytes"
            }
            exchange.responseHeaders.add("Content-Type", type)
            // The length is counted in characters, which equals the byte count because both bodies
            // are ASCII.
            exchange.sendResponseHeaders(200, body.length.toLong())
            // Closing the body stream completes the exchange.
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        server.start()
    }

    @After
    fun stop() = server.stop(0)

    /** The engine as BrowserSessionHolder builds it, on a runtime built as the application builds it. */
    private fun newEngine() = GeckoBrowserEngine(
        context = app,
        runtime = GeckoBrowserEngine.createRuntime(app),
        sitePermissionStore = SharedPrefsSitePermissionStore(app),
        requester = ActivityPermissionBridge(app),
    )

    /**
     * Only navigation updates, downloads and permission asks are recorded; every other callback is
     * ignored.
     */
    private class Recorder : SessionEventListener {
        val updates = mutableListOf<SessionNavigationUpdate>()
        val downloads = mutableListOf<DownloadRequest>()
        val asks = mutableListOf<SitePermissionAsk>()
        override fun onSessionUpdated(tabId: String, update: SessionNavigationUpdate) { updates += update }
        override fun onDownloadRequested(request: DownloadRequest) { downloads += request }
        override fun onCaptureDevicesChanged(tabId: String, devices: Set<SitePermissionKind>, pageOrigin: String?) = Unit
        override fun onCloseRequested(tabId: String) = Unit
        override fun onContextMenuRequested(menu: PageContextMenu) = Unit
        override fun onFullScreenChanged(tabId: String, fullscreen: Boolean) = Unit
        override fun onNewTabRequested(url: String, opener: String?) = Unit
        override fun onOpenLinkRequested(tabId: String, url: String, inForeground: Boolean) = Unit
        override fun onPermissionRequestWithdrawn(askId: String) = Unit
        override fun onPermissionRequested(ask: SitePermissionAsk) { asks += ask }
        override fun onPrintReady(tabId: String, pdfPath: String, documentName: String, pageInitiated: Boolean) = Unit
        override fun onPromptDismissed(promptId: String) = Unit
        override fun onPromptRequested(prompt: PagePrompt) = Unit
        override fun onRecordingChanged(tabId: String, recording: Boolean) = Unit
        override fun onSitePermissionsChanged() = Unit
    }

    @Test
    fun aPageLoadReportsAddressTitleAndProgress() {
        val events = Recorder()
        newEngine().createSession("t1", url("/a"), false, events)
        // The final update, no longer loading and at 100, comes last, so the earlier checks only
        // run once all updates are in.
        awaitTrue("the page to finish") { events.updates.any { it.isLoading == false && it.progress == 100 } }
        assertTrue(events.updates.any { it.isPageStart && it.url == url("/a") })
        assertTrue(events.updates.any { it.title == "Alpha" })
        assertTrue(events.updates.any { it.url == url("/a") && !it.isPageStart })
    }

    @Test
    fun aFailedLoadShowsTheEnginesErrorPage() {
        // The server is stopped before the session starts, so the load is refused; the title
        // matches the mapping checked in loadErrorsMapToTheirErrorPageTitles.
        val refused = url("/").also { server.stop(0) }
        val events = Recorder()
        newEngine().createSession("t2", refused, false, events)
        awaitTrue("the error page") { events.updates.any { it.title == "Can't connect" } }
    }

    @Test
    fun aResponseThatIsNoPageBecomesADownload() {
        val events = Recorder()
        // No Content-Disposition is sent, so the file name comes from the last path segment and
        // the type from Content-Type.
        newEngine().createSession("t3", url("/files/report.zip"), false, events)
        awaitTrue("the download") { events.downloads.isNotEmpty() }
        val download = events.downloads.single()
        assertEquals("t3", download.tabId)
        assertEquals("report.zip", download.fileName)
        assertEquals("application/zip", download.mimeType)
        // The download carries the response body as a stream, read whole here and closed by use.
        assertEquals("PK-bytes", download.body.use { String(it.readBytes()) })
    }

    @Test
    fun aPagesPermissionQuestionIsAnsweredStoredAndReadBack() {
        val events = Recorder()
        // An empty address loads nothing. The cast reaches the underlying GeckoSession so the test
        // can call its permission delegate the way Gecko would.
        val handle = newEngine().createSession("t4", "", false, events) as GeckoSessionHandle
        // A geolocation request from a page on maps.test whose current value is VALUE_PROMPT.
        val asked = handle.session.permissionDelegate!!.onContentPermissionRequest(
            handle.session,
            ContentPermission("https://maps.test/here", null, false, PermissionDelegate.PERMISSION_GEOLOCATION, ContentPermission.VALUE_PROMPT, null),
        )
        val ask = events.asks.single()
        // The page address is cut down to its origin, and the Gecko geolocation permission becomes
        // LOCATION.
        assertEquals("https://maps.test" to setOf(SitePermissionKind.LOCATION), ask.origin to ask.kinds)
        ask.answer(PermissionAnswer.BLOCK)
        var value: Int? = null
        // The result handed back to Gecko may complete after the answer, so its value is polled
        // for.
        asked!!.accept { value = it }
        awaitTrue("the page's answer") { value != null }
        assertEquals(ContentPermission.VALUE_DENY, value)

        // A later run reads the decision back; clearing the origin forgets it.
        var read = emptyList<SitePermissionEntry>()
        // A new engine reads from the same stored preferences, so the decision must come from
        // storage.
        val engine = newEngine()
        engine.loadSitePermissions { read = it }
        // The assertions right after each loadSitePermissions call rely on the callback having run
        // by then.
        assertEquals(listOf(Triple("https://maps.test", SitePermissionKind.LOCATION, SitePermissionState.BLOCK)), read.map { Triple(it.origin, it.kind, it.state) })
        engine.clearSitePermissions("https://maps.test")
        engine.loadSitePermissions { read = it }
        assertEquals(emptyList<SitePermissionEntry>(), read)
    }
}
