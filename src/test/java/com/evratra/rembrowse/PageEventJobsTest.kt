/*
 * Opens MainActivity through a VIEW intent for a page served by a local HttpServer, then calls the
 * GeckoView delegates the app set on the tab's session or on the runtime, and checks the answers
 * given through the Compose UI. start serves HTML, a PNG or a binary body chosen by path suffix,
 * points two app addresses at that server, grants permissions, clears FileProvider's cache and
 * waits for the first page's title; stop undoes it. waitFor is the one wait loop: it idles the
 * main looper, advances the manual Compose clock and returns the first result that isn't null or
 * false. The tag, text and GeckoResult.await helpers build on it, and session() unwraps the
 * engine's handle for a tab.
 */
package com.evratra.rembrowse

import android.Manifest
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import com.evratra.rembrowse.engine.GeckoSessionHandle
import com.evratra.rembrowse.engine.PaneGeckoView
import com.evratra.rembrowse.model.DownloadStatus
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.geckoview.GeckoResult
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.GeckoSession.ContentDelegate.ContextElement
import org.mozilla.geckoview.GeckoSession.PermissionDelegate.ContentPermission
import org.mozilla.geckoview.GeckoSession.PromptDelegate
import org.mozilla.geckoview.WebNotification
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Page-side events, raised through the delegates the app registered on the stand-in session as the
 * engine would, and answered on the real screen: prompts, context menu, permissions, notifications,
 * fullscreen and swipe, a download, print to PDF, a screenshot and copy image.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h768dp-mdpi")
class PageEventJobsTest {
    /**
     * The rule launches no activity; start builds one through the controller and the rule finds
     * its content.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Port 0 lets the system choose a free port, which url reads back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * Set in start and used by stop and by every getter below.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private val browser get() = activity.holder.browser
    private val app get() = RuntimeEnvironment.getApplication()

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    @Before
    fun start() {
        // A 4 by 4 PNG, encoded once per test and served for paths ending in .png.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        server.createContext("/") { ex ->
            val path = ex.requestURI.path
            val (type, body) = when {
                // 4096 bytes counting 0 to 255 and wrapping through toByte;
                // downloadFromLoopbackPage checks this length.
                path.endsWith(".bin") -> "application/octet-stream" to ByteArray(4096) { it.toByte() }
                path.endsWith(".png") -> "image/png" to png
                else -> "text/html" to "<html><head><title>Page $path</title></head><body>Text of $path</body></html>".toByteArray()
            }
            // Any other path gets HTML titled "Page <path>", which is the title the tests wait
            // for.
            ex.responseHeaders.add("Content-Type", type)
            // The length is declared up front from the body size, so the response is not sent in
            // chunks.
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        // Set before the activity is built, so the two addresses point at this server instead of
        // outside hosts.
        System.setProperty("rembrowse.amoBaseUrl", url("/amo/"))
        System.setProperty("rembrowse.updateUrl", url("/update/"))
        // Granted in advance, so the system permission dialog doesn't appear for notifications or
        // location.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION)
        // The clock is driven by waitFor, so endless animations can't keep the screen from idling.
        compose.mainClock.autoAdvance = false
        // Runs before the activity is built, so FileProvider works out its roots again for this
        // test's data folder.
        forgetFileProviderRoots()
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(url("/a")), app, MainActivity::class.java)
        // setup takes the activity through create, start and resume, so the VIEW intent is handled
        // at once.
        controller = Robolectric.buildActivity(MainActivity::class.java, view).setup()
        waitFor("the page") { browser.uiState.value.activeTab?.title == "Page /a" }
    }

    @After
    fun stop() {
        // Takes the activity down in lifecycle order; stop(0) closes the server without waiting
        // for exchanges.
        controller.pause().stop().destroy()
        server.stop(0)
    }

    /** Runs the main looper (and the clock) until [done] holds, or fails after 15 s. */
    private fun <T> waitFor(what: String, done: () -> T?): T {
        // Wall-clock deadline, because the looper and the Compose clock are driven by hand here.
        val deadline = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // Advanced in step with the looper because autoAdvance is off.
            compose.mainClock.advanceTimeBy(50)
            // A Boolean lambda ends the loop only on true, since false is treated like null.
            done()?.takeIf { it != false }?.let { return it }
            if (System.currentTimeMillis() > deadline) throw AssertionError("Timed out waiting for $what")
            // Gives threads off the main looper, such as the HTTP server, time to make progress.
            Thread.sleep(20)
        }
    }

    private fun <T> GeckoResult<T>.await(): T? {
        // Starts as the GeckoResult itself, so any delivered value, null included, differs from it
        // and ends the wait.
        var got: Any? = this
        accept { got = it }
        waitFor("the page's answer") { got !== this }
        // Only safe because the sentinel has been replaced by a delivered value by now.
        @Suppress("UNCHECKED_CAST") return got as T?
    }

    /**
     * Defaults to the active tab; the cast reaches the GeckoSession the app registered its
     * delegates on.
     */
    private fun session(tabId: String = browser.uiState.value.activeTabId!!): GeckoSession =
        (activity.holder.engine.getSession(tabId) as GeckoSessionHandle).session

    private fun tag(tag: String): SemanticsNodeInteraction {
        // Waits until a node with the tag exists, since onNodeWithTag fails at once if none is
        // there.
        waitFor(tag) { compose.onAllNodes(androidx.compose.ui.test.hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }
        return compose.onNodeWithTag(tag)
    }

    private fun text(text: String): SemanticsNodeInteraction {
        waitFor(text) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
        return compose.onNodeWithText(text)
    }

    /** FileProvider keeps each authority's roots in a static map, which would still point at an earlier test's data folder. */
    private fun forgetFileProviderRoots() =
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .get(null) as MutableMap<*, *>).clear()

    /**
     * Gives null while the clipboard is empty or its first item has no URI.
     */
    private fun clipUri(): Uri? =
        (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip?.getItemAt(0)?.uri

    @Test
    fun pagePromptsAreAnsweredOnScreen() {
        val s = session()
        // The !! asserts that the app returned a result for the prompt and didn't decline it.
        val alert = s.promptDelegate.onAlertPrompt(s, PromptDelegate.AlertPrompt("Alert", "Hello from the page"))!!
        text("Hello from the page").assertIsDisplayed()
        text("OK").performClick()
        assertEquals(null, alert.await()!!.value)

        val confirm = s.promptDelegate.onButtonPrompt(s, PromptDelegate.ButtonPrompt("Confirm", "Leave the page?"))!!
        text("Leave the page?")
        // The confirm result only resolves after this tap, so the await below checks the value the
        // Cancel button produced.
        text("Cancel").performClick()
        assertEquals(2, confirm.await()!!.value)

        val input = s.promptDelegate.onTextPrompt(s, PromptDelegate.TextPrompt("Name", "Your name", "Anonymous"))!!
        // The text field is found by its edit action and the default text given to the prompt.
        waitFor("the text prompt") { compose.onAllNodes(hasSetTextAction() and hasText("Anonymous")).fetchSemanticsNodes().isNotEmpty() }
        // Replacement clears the default text rather than appending to it.
        compose.onNode(hasSetTextAction() and hasText("Anonymous")).performTextReplacement("Ada")
        text("OK").performClick()
        assertEquals("Ada", input.await()!!.value)

        val choices = arrayOf(
            PromptDelegate.ChoicePrompt.Choice("a", "Apple", false, true, false, null),
            PromptDelegate.ChoicePrompt.Choice("b", "Banana", false, false, false, null),
        )
        val choice = s.promptDelegate.onChoicePrompt(s, PromptDelegate.ChoicePrompt("Fruit", null, 2, choices))!!
        text("Banana").performClick()
        // The choice result's value is the array of chosen ids, here just "b".
        assertTrue((choice.await()!!.value as Array<*>).contentEquals(arrayOf("b")))
    }

    @Test
    fun contextMenuOpensLinkInNewTab() {
        val s = session()
        // A link element with no media, so the menu offers link actions for the served page
        // "/linked".
        s.contentDelegate.onContextMenu(s, 20, 20, ContextElement(url("/linked"), "Linked", ContextElement.TYPE_NONE, null))
        tag("page_menu_open_link_in_new_tab").performClick()
        // The new tab gets its title from the server, which shows the link was loaded.
        waitFor("the link's tab") { browser.uiState.value.tabs.any { it.title == "Page /linked" } }
    }

    @Test
    fun contextMenuCopiesImage() {
        val s = session()
        // An image element whose source is the served PNG.
        s.contentDelegate.onContextMenu(s, 20, 20, ContextElement(null, null, ContextElement.TYPE_IMAGE, url("/pic.png")))
        // The clipboard service outlives a test here: start from an empty one.
        (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).clearPrimaryClip()
        tag("page_menu_copy_image").performClick()
        // The clipboard ends up holding the app's content URI for the saved image (ImageClipboardTest
        // reads such a file back).
        val uri = waitFor("the copied image") { clipUri() }
        assertEquals("com.evratra.rembrowse.downloads", uri.authority)
        // For example "/clipboard/image-42.png" matches.
        assertTrue(uri.path!!.matches(Regex("/clipboard/image-\\d+\\.png")))
    }

    @Test
    fun permissionAnsweredOnScreenIsKept() {
        val s = session()
        val perm = ContentPermission(url("/a"), null, false, 0, ContentPermission.VALUE_PROMPT, null)
        val asked = s.permissionDelegate.onContentPermissionRequest(s, perm)!!
        tag("permission_prompt").assertIsDisplayed()
        var answer: Int? = null
        // Records the answer whenever the result is delivered.
        asked.accept { answer = it }
        // The buttons take input once shown and drawn for a while: the window is drawn as a screen would.
        val frame = Bitmap.createBitmap(1024, 768, Bitmap.Config.ARGB_8888)
        // Each round draws the window; while no answer has come, the Elvis branch taps Allow and
        // still gives null, so the loop goes on until the answer arrives.
        waitFor("the answer") {
            activity.window.decorView.draw(android.graphics.Canvas(frame))
            answer ?: null.also { compose.onNodeWithTag("permission_allow").performClick() }
        }
        assertEquals(ContentPermission.VALUE_ALLOW, answer)
        // Kept: the site's next request is answered without asking.
        assertEquals(ContentPermission.VALUE_ALLOW, s.permissionDelegate.onContentPermissionRequest(s, perm)!!.await())
        waitFor("the prompt to close") { compose.onAllNodes(androidx.compose.ui.test.hasTestTag("permission_prompt")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun notificationTapShowsTheSiteTab() {
        // Remembers the page's tab, so the notification tap can be checked to bring it back.
        val siteTab = browser.uiState.value.activeTabId
        // A new tab makes the page's tab inactive before the notification is shown.
        tag("rail_new_tab").performClick()
        waitFor("a new tab") { browser.uiState.value.activeTabId != siteTab }
        activity.holder.engine.runtime.webNotificationDelegate!!
            .onShowNotification(WebNotification("News", "t1", "Fresh news", null, url("/a"), false, false))
        val manager = app.getSystemService(NotificationManager::class.java)
        // singleOrNull waits for exactly one posted notification.
        val posted = waitFor("the notification") { shadowOf(manager).allNotifications.singleOrNull() }
        // The intent saved inside the notification's PendingIntent is what a tap would send.
        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals("com.evratra.rembrowse.action.OPEN_SITE_NOTIFICATION", tap.action)
        // Delivered to the running activity, as a tap would deliver it.
        controller.newIntent(tap)
        waitFor("the site's tab") { browser.uiState.value.activeTabId == siteTab }
    }

    @Test
    fun fullscreenAndSwipeBack() {
        val s = session()
        s.contentDelegate.onFullScreen(s, true)
        // The omnibox input disappears while the page is in fullscreen.
        waitFor("fullscreen") { compose.onAllNodes(androidx.compose.ui.test.hasTestTag("omnibox_input")).fetchSemanticsNodes().isEmpty() }
        s.contentDelegate.onFullScreen(s, false)
        tag("omnibox_input").assertIsDisplayed()

        // Going to "/b" gives the tab a history entry to go back to.
        tag("omnibox_input").performTextReplacement(url("/b"))
        compose.onNodeWithTag("omnibox_input").performImeAction()
        waitFor("the second page") { browser.uiState.value.activeTab?.title == "Page /b" }
        val pane = waitFor("the pane view") { findPane(activity.window.decorView) }
        // A two-finger touchpad swipe to the right over the page, dispatched to the activity, goes back in its tab.
        val at = IntArray(2).also(pane::getLocationInWindow)
        val x0 = at[0] + 100f
        val downTime = SystemClock.uptimeMillis()
        fun touchpad(action: Int, x: Float) {
            val finger = MotionEvent.PointerProperties().apply { toolType = MotionEvent.TOOL_TYPE_FINGER }
            val coords = MotionEvent.PointerCoords().apply { this.x = x; y = at[1] + 100f }
            // A finger tool on a mouse source with the two-finger swipe classification is how a
            // touchpad gesture arrives.
            val event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 1, arrayOf(finger), arrayOf(coords),
                0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_MOUSE, 0, 0, MotionEvent.CLASSIFICATION_TWO_FINGER_SWIPE)
            activity.dispatchTouchEvent(event!!)
            // Idles after each event so the app handles it before the next one is dispatched.
            shadowOf(Looper.getMainLooper()).idle()
        }
        touchpad(MotionEvent.ACTION_DOWN, x0)
        // Fifteen moves of 12 px each reach 180 px right of the start, where the gesture is
        // released.
        for (step in 1..15) touchpad(MotionEvent.ACTION_MOVE, x0 + 12f * step)
        touchpad(MotionEvent.ACTION_UP, x0 + 180f)
        waitFor("back to the first page") { browser.uiState.value.activeTab?.title == "Page /a" }
    }

    /**
     * Depth-first search of the view tree; gives the first PaneGeckoView found, or null.
     */
    private fun findPane(v: View): PaneGeckoView? =
        v as? PaneGeckoView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findPane(g.getChildAt(it)) } }

    @Test
    fun downloadFromLoopbackPage() {
        tag("omnibox_input").performTextReplacement(url("/file.bin"))
        compose.onNodeWithTag("omnibox_input").performImeAction()
        // The octet-stream body makes the page a download, which asks for confirmation first.
        tag("download_confirm").performClick()
        val item = waitFor("the download") { activity.holder.downloads.uiState.value.items.find { it.status == DownloadStatus.COMPLETED } }
        assertEquals("file.bin", item.fileName)
        // Matches the 4096-byte body the server sends for .bin paths.
        assertEquals(4096L, item.receivedBytes)
        tag("download_notice").assertIsDisplayed()
    }

    @Test
    fun printToPdf() {
        tag("more_button").performClick()
        tag("menu_print").performClick()
        // The name given here becomes "page-a.pdf" in the downloads list.
        tag("print_file_name").performTextReplacement("page-a")
        tag("print_save").performClick()
        val item = waitFor("the PDF") {
            activity.holder.downloads.uiState.value.items.find { it.fileName == "page-a.pdf" && it.status == DownloadStatus.COMPLETED }
        }
        // Read back through the content resolver from the item's content URI.
        val pdf = app.contentResolver.openInputStream(Uri.parse(item.contentUri))!!.use { it.readBytes() }
        // ISO-8859-1 maps each byte to one character, so the header check works on binary data.
        assertTrue(String(pdf, Charsets.ISO_8859_1).startsWith("%PDF"))
    }

    @Test
    fun screenshotToClipboard() {
        tag("more_button").performClick()
        tag("menu_screenshot").performClick()
        // Waits for the capture overlay before sending keys to it.
        tag("screen_capture_overlay")
        // Enter, pressed and released, confirms the capture.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        tag("screenshot_notice").assertIsDisplayed()
        val uri = waitFor("the copied screenshot") { clipUri() }
        // The screenshot reaches the clipboard as a content URI, not as a file path.
        assertEquals("content", uri.scheme)
    }
}
