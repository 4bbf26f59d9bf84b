package com.evratra.rembrowse

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.test.core.app.ActivityScenario
import com.evratra.rembrowse.stubs.servers.LocalServers
import com.evratra.rembrowse.util.UrlResolver
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.Security
import keystore.standin.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: MainActivity launched with a VIEW intent (the address in `-Dstart.url`, else a small
 * page served on loopback) opens it in a new tab and shows the chrome; the window goes to
 * target/start-window.png. `mvn test -Dtest=StartTest -Dstart.url=https://...` is the start command.
 * As the host side, it starts the local catalogue and update servers (which point the app at
 * themselves) and registers the device's AndroidKeyStore stand-in before the app starts.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h768dp-mdpi")
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun startShowsChromeAndOpensViewIntentInNewTab() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val body = "<html><head><title>Start page</title></head><body><h1>Hello</h1></body></html>".toByteArray()
            exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        Security.removeProvider("AndroidKeyStore") // another sandbox's copy can't read this one's classes
        Security.addProvider(AndroidKeyStoreStandIn())
        val localServers = LocalServers.start()
        try {
            val given = System.getProperty("start.url")?.takeIf { it.isNotBlank() }
            val url = given ?: "http://127.0.0.1:${server.address.port}/start"
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url), RuntimeEnvironment.getApplication(), MainActivity::class.java)
            ActivityScenario.launch<MainActivity>(intent).use { scenario ->
                lateinit var activity: MainActivity
                scenario.onActivity { activity = it }
                val browser = activity.holder.browser
                // Settle: run the main looper until the page has its title (or 30 s pass).
                val deadline = System.currentTimeMillis() + 30_000
                while (System.currentTimeMillis() < deadline) {
                    shadowOf(Looper.getMainLooper()).idle()
                    val tab = browser.uiState.value.activeTab
                    if (tab != null && !tab.isLoading && tab.title.isNotBlank()) break
                    Thread.sleep(50)
                }
                compose.waitForIdle()
                val state = browser.uiState.value
                val tab = state.activeTab!!
                assertTrue("the VIEW address opens in a new tab", state.tabs.size >= 2)
                assertTrue(tab.url.startsWith(url.substringBefore('#')))
                if (given == null) assertEquals("Start page", tab.title)
                compose.onNodeWithTag("omnibox_input").assertIsDisplayed()
                    .assert(hasText(UrlResolver.extractDisplayHost(url), substring = true))
                compose.onNodeWithTag("more_button").assertIsDisplayed()
                compose.onNodeWithTag("rail_tab_${tab.id}").assertIsDisplayed()

                val root = activity.window.decorView
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                // The build folder (target/) holds the test classes and their resources.
                val buildDir = File(javaClass.classLoader!!.getResource("robolectric.properties")!!.toURI()).parentFile.parentFile
                val png = File(buildDir, "start-window.png")
                png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Start window: $png")
            }
        } finally {
            localServers.close()
            server.stop(0)
        }
    }
}
