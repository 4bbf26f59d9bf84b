/*
 * Tests the rules behind the engine with no page loaded. These are swipe direction and release,
 * touchpad swipe navigation, touch filtering, download request building, the engine config file,
 * screenshot pixel merging and load-error titles. Input tests feed synthetic single-pointer
 * MotionEvents and collect what each component navigates, ends or forwards. The default event,
 * mouse source with a finger tool and no buttons, is what these tests treat as a touchpad finger.
 */
package com.evratra.rembrowse.engine

import android.graphics.Bitmap
import android.view.InputDevice
import android.view.MotionEvent
import com.evratra.rembrowse.model.PxRect
import java.io.ByteArrayInputStream
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.mozilla.geckoview.WebRequestError

@RunWith(RobolectricTestRunner::class)
class EngineRulesTest {

    /**
     * Builds a one-pointer event at one timestamp; source, tool type and button state can be
     * changed to stand for a touchscreen or a pressed touchpad.
     */
    private fun event(
        action: Int,
        x: Float = 0f,
        y: Float = 0f,
        source: Int = InputDevice.SOURCE_MOUSE,
        tool: Int = MotionEvent.TOOL_TYPE_FINGER,
        buttons: Int = 0,
    ): MotionEvent = MotionEvent.obtain(
        0, 0, action, 1,
        arrayOf(MotionEvent.PointerProperties().apply { id = 0; toolType = tool }),
        arrayOf(MotionEvent.PointerCoords().apply { this.x = x; this.y = y }),
        0, buttons, 1f, 1f, 0, 0, source, 0,
    )

    @Test
    fun swipeRulesDecideDirectionAndWhenThePageLetsGo() {
        // A positive delta means back and a negative one means forward.
        assertEquals(SwipeDirection.BACK, SwipeRules.directionOf(5f))
        assertEquals(SwipeDirection.FORWARD, SwipeRules.directionOf(-5f))
        // A page that can still scroll the drag's way keeps it.
        assertFalse(SwipeRules.pageLeavesSwipe(PageScroll(0, 8, 1), SwipeDirection.BACK))
        assertTrue(SwipeRules.pageLeavesSwipe(PageScroll(0, 8, 1), SwipeDirection.FORWARD))
        // Without the overscroll bit, or with a handled value past 2, the page keeps it.
        assertFalse(SwipeRules.pageLeavesSwipe(PageScroll(2, 0, 0), SwipeDirection.BACK))
        assertFalse(SwipeRules.pageLeavesSwipe(PageScroll(3, 0, 1), SwipeDirection.BACK))
        // Only a single unpressed touchpad finger starts a scroll.
        assertTrue(SwipeRules.isTwoFingerScrollStart(event(MotionEvent.ACTION_DOWN)))
        assertFalse(SwipeRules.isTwoFingerScrollStart(event(MotionEvent.ACTION_DOWN, buttons = MotionEvent.BUTTON_PRIMARY)))
        assertFalse(SwipeRules.isTwoFingerScrollStart(event(MotionEvent.ACTION_DOWN, source = InputDevice.SOURCE_TOUCHSCREEN)))
    }

    @Test
    fun touchpadSwipeNavigatesOnceItTravelledFarEnough() {
        val went = mutableListOf<SwipeDirection>()
        val ends = mutableListOf<Boolean>()
        val forwarded = mutableListOf<Int>()
        // The scroll callback answers at once through send with the same PageScroll each time, and
        // feedback only records whether each swipe ended by navigating.
        val swipe = TouchpadSwipeNavigator(1f, 8, { _, send -> send(PageScroll(0, 0, 1)) },
            object : SwipeFeedback {
                override fun end(navigated: Boolean) { ends += navigated }
                override fun update(direction: SwipeDirection, progress: Float, armed: Boolean) = Unit
            }, {}, { true })
        // Navigation is on and not reversed, allows every direction and records each go.
        swipe.navigation = object : SwipeNavigation {
            override val enabled = true
            override val reverseDirection = false
            override fun canGo(direction: SwipeDirection) = true
            override fun go(direction: SwipeDirection) { went += direction }
        }
        // The move travels 190 px right, which counts as a back swipe. The swipe takes every
        // event, so nothing is forwarded.
        swipe.handle(event(MotionEvent.ACTION_DOWN, 10f, 10f)) { forwarded += it.actionMasked }
        swipe.handle(event(MotionEvent.ACTION_MOVE, 200f, 12f)) { forwarded += it.actionMasked }
        swipe.handle(event(MotionEvent.ACTION_UP, 200f, 12f)) { forwarded += it.actionMasked }
        assertEquals(listOf(SwipeDirection.BACK), went)
        assertEquals(listOf(true), ends)
        assertEquals(emptyList<Int>(), forwarded)

        // A short swipe ends without navigating.
        swipe.handle(event(MotionEvent.ACTION_DOWN, 10f, 10f)) {}
        swipe.handle(event(MotionEvent.ACTION_MOVE, 40f, 10f)) {}
        swipe.handle(event(MotionEvent.ACTION_UP, 40f, 10f)) {}
        assertEquals(listOf(true, false), ends)
        assertEquals(1, went.size)
    }

    @Test
    fun touchpadFilterHoldsAScrollDownUntilTheSlopAndRewritesPressedFingers() {
        // The slop grows with the first argument but doesn't drop below the second: 400 gives 40,
        // and 40 gives 8.
        assertEquals(40f, TouchpadInputFilter.scrollSlopPx(400f, 8))
        assertEquals(8f, TouchpadInputFilter.scrollSlopPx(40f, 8))

        val filter = TouchpadInputFilter(8f)
        val seen = mutableListOf<Pair<Int, Int>>()
        val record: (MotionEvent) -> Unit = { seen += it.actionMasked to it.getToolType(0) }
        // The down and a move to (3,3) stay inside the 8 px slop and are held. The move to (6,6)
        // is past it, so the held down and the move are both sent, still as fingers.
        filter.filter(event(MotionEvent.ACTION_DOWN, 0f, 0f), record)
        filter.filter(event(MotionEvent.ACTION_MOVE, 3f, 3f), record)
        assertEquals(emptyList<Pair<Int, Int>>(), seen)
        filter.filter(event(MotionEvent.ACTION_MOVE, 6f, 6f), record)
        val finger = MotionEvent.TOOL_TYPE_FINGER
        assertEquals(listOf(MotionEvent.ACTION_DOWN to finger, MotionEvent.ACTION_MOVE to finger), seen)

        // A finger lifted before the slop sends nothing.
        seen.clear()
        filter.filter(event(MotionEvent.ACTION_DOWN), record)
        filter.filter(event(MotionEvent.ACTION_UP), record)
        assertEquals(emptyList<Pair<Int, Int>>(), seen)

        // A pressed touchpad finger is a mouse; a touchscreen passes as it is.
        filter.filter(event(MotionEvent.ACTION_DOWN, buttons = MotionEvent.BUTTON_PRIMARY), record)
        filter.filter(event(MotionEvent.ACTION_DOWN, source = InputDevice.SOURCE_TOUCHSCREEN), record)
        assertEquals(listOf(MotionEvent.ACTION_DOWN to MotionEvent.TOOL_TYPE_MOUSE, MotionEvent.ACTION_DOWN to finger), seen)
    }

    @Test
    fun downloadRequestTakesTypeNameAndLengthFromTheHeaders() {
        // Header names come in three cases, so lookup ignores case. The MIME type is lowercased
        // without its parameters, and the extensionless name gets the extension the lambda maps
        // from the MIME type.
        val request = downloadRequestFrom(
            "tab", "https://files.test/get?id=1",
            mapOf("content-type" to "Application/PDF; charset=x", "CONTENT-LENGTH" to "12", "Content-Disposition" to "attachment; filename=\"report\""),
            true, ByteArrayInputStream(ByteArray(0)),
        ) { if (it == "application/pdf") "pdf" else null }
        assertEquals("application/pdf", request.mimeType)
        assertEquals("report.pdf", request.fileName)
        assertEquals(12L, request.contentLength)
        assertEquals("tab", request.tabId)
        assertTrue(request.skipConfirmation)
        // With no headers, the MIME type is empty, the name is the URL's last path segment and an
        // unknown length is -1.
        val bare = downloadRequestFrom(null, "https://files.test/a.zip", emptyMap(), false, ByteArrayInputStream(ByteArray(0))) { null }
        assertEquals("", bare.mimeType)
        assertEquals("a.zip", bare.fileName)
        assertEquals(-1L, bare.contentLength)
    }

    @Test
    fun engineConfigWritesPrefsThatReadBackAndDropsAFileThatDoesNot() {
        val dir = Files.createTempDirectory("engine-config").toFile()
        // The path returned points to a file written in the temporary directory.
        val path = EngineConfig.prepare(dir, 700, touchInput = true)!!
        val text = File(path).readText()
        // The file text is the failure message, so a failing run shows what was written.
        assertTrue(text, text.contains("  browser.viewport.desktopWidth: 320\n"))
        assertTrue(text.contains("  ui.primaryPointerCapabilities: 6\n"))
        // Neither key appears for these arguments, so both lines above depend on the arguments
        // given to prepare.
        assertFalse(EngineConfig.prefsFor(500, false).containsKey("browser.viewport.desktopWidth"))
        assertFalse(EngineConfig.prefsFor(500, false).containsKey("ui.primaryPointerCapabilities"))
        // A parser that disagrees, or fails, leaves the engine on its defaults.
        assertNull(EngineConfig.prepare(dir, 700) { mapOf("dom.suspend_inactive.enabled" to true) })
        assertFalse(File(dir, "geckoview-config.yaml").exists())
        assertNull(EngineConfig.prepare(dir, 700) { error("unreadable") })
    }

    @Test
    fun screenshotPixelsFillHolesWithThePageAndPaintTheRestOverIt() {
        // An opaque front pixel replaces the back one. At about half alpha, 200 over 100 gives 150
        // per channel, opaque.
        assertEquals(0xFF102030.toInt(), ScreenshotPixels.over(0xFF102030.toInt(), 0xFFFFFFFF.toInt()))
        assertEquals(0xFF969696.toInt(), ScreenshotPixels.over(0x80C8C8C8.toInt(), 0xFF646464.toInt()))
        // Both fully transparent and opaque black count as holes.
        assertTrue(ScreenshotPixels.isHole(0) && ScreenshotPixels.isHole(0xFF000000.toInt()))
        val row = intArrayOf(0, 0xFF000000.toInt(), 0xFF0000FF.toInt())
        // The two hole pixels take the page's red, made opaque even though its alpha is zero,
        // while the opaque blue pixel stays.
        ScreenshotPixels.mergeRow(row, intArrayOf(0x00FF0000, 0x00FF0000, 0x00FF0000), 0, 0, 3)
        assertEquals(listOf(0xFFFF0000.toInt(), 0xFFFF0000.toInt(), 0xFF0000FF.toInt()), row.toList())

        // A hole over a page without pixels takes the floor colour.
        val shot = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888)
        shot.setPixel(1, 0, 0xFF00FF00.toInt())
        // A region paired with null has no page pixels, so transparent pixel 0 takes the white
        // floor and green pixel 1 is kept.
        ScreenshotPixels.fillIn(shot, PxRect(0, 0, 2, 1), listOf(PxRect(0, 0, 2, 1) to null), 0xFFFFFFFF.toInt())
        assertEquals(0xFFFFFFFF.toInt(), shot.getPixel(0, 0))
        assertEquals(0xFF00FF00.toInt(), shot.getPixel(1, 0))
    }

    @Test
    fun loadErrorsMapToTheirErrorPageTitles() {
        // describeLoadError returns a pair whose first part is the title; a code with no mapping,
        // such as -1, gets the generic title.
        fun title(code: Int) = GeckoBrowserEngine.describeLoadError(WebRequestError(code, WebRequestError.ERROR_CATEGORY_UNKNOWN)).first
        assertEquals("Site not found", title(WebRequestError.ERROR_UNKNOWN_HOST))
        assertEquals("Can't connect", title(WebRequestError.ERROR_CONNECTION_REFUSED))
        assertEquals("That address isn't valid", title(WebRequestError.ERROR_MALFORMED_URI))
        assertEquals("This connection isn't secure", title(WebRequestError.ERROR_SECURITY_BAD_CERT))
        assertEquals("Dangerous site blocked", title(WebRequestError.ERROR_SAFEBROWSING_PHISHING_URI))
        assertEquals("This page couldn't be loaded", title(-1))
    }
}
