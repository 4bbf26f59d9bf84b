/*
 * Checks the pure rules in the util package with plain JUnit and no Android runtime. It covers how
 * typed input becomes an address or a search, how key events map to browser shortcuts,
 * screen-capture actions or closing the find bar, and how download file names are derived, cleaned
 * and made unique. Each case is a direct call with fixed arguments and an expected result.
 */
package com.evratra.rembrowse.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class UtilRulesTest {
    /**
     * Search prefix: the query text is appended to it, so each expected search is this string plus
     * the encoded input.
     */
    private val search = "https://search.example/?q="

    @Test
    fun urlResolverTellsAddressesFromSearches() {
        // Surrounding spaces are trimmed, and a dotted domain with a path and query gets https.
        assertEquals("https://example.com/a?b", UrlResolver.resolveInput(" example.com/a?b ", search))
        // localhost with a port, and a bare IP address on the next line, get http instead.
        assertEquals("http://localhost:8080", UrlResolver.resolveInput("localhost:8080", search))
        assertEquals("http://192.168.1.2/x", UrlResolver.resolveInput("192.168.1.2/x", search))
        assertEquals("about:config", UrlResolver.resolveInput("about:config", search))
        assertEquals("ftp://host/file", UrlResolver.resolveInput("ftp://host/file", search))
        // Input containing a space is searched even when it starts like a domain, and the space
        // becomes +.
        assertEquals(search + "example.com+foo", UrlResolver.resolveInput("example.com foo", search))
        // foo.c is searched rather than loaded as an address.
        assertEquals(search + "foo.c", UrlResolver.resolveInput("foo.c", search))
        // Blank input opens about:blank instead of running an empty search.
        assertEquals("about:blank", UrlResolver.resolveInput("  ", search))
    }

    @Test
    fun keyboardShortcutsResolveByContext() {
        // Wraps resolve with ctrl on by default and the fifth argument fixed to false.
        fun resolve(key: Int, ctrl: Boolean = true, shift: Boolean = false, alt: Boolean = false, repeat: Int = 0, terminal: Boolean = false) =
            KeyboardShortcuts.resolve(key, ctrl, shift, alt, false, repeat, terminal)
        assertEquals(BrowserShortcut.NEW_TAB, resolve(48))
        assertEquals(BrowserShortcut.NEW_TERMINAL, resolve(48, shift = true))
        assertEquals(BrowserShortcut.PREVIOUS_TAB, resolve(61, shift = true))
        assertEquals(BrowserShortcut.LAYOUT_GRID, resolve(11))
        assertEquals(BrowserShortcut.BACK, resolve(21, ctrl = false, alt = true))
        assertEquals(BrowserShortcut.SCREENSHOT, resolve(47, alt = true, terminal = true))
        // A key with a repeat count above zero gives no shortcut.
        assertNull(resolve(48, repeat = 1))
        // The same key with the fifth argument true also gives null.
        assertNull(KeyboardShortcuts.resolve(48, true, false, false, true, 0, false))
        // In the terminal, unshifted control keys stay with the shell.
        assertNull(resolve(32, terminal = true))
        // In the terminal, a shifted combination still reaches the browser, while the same keys
        // outside it give null.
        assertEquals(BrowserShortcut.GO_TO_ADDRESS, resolve(35, shift = true, terminal = true))
        assertNull(resolve(35, shift = true))

        assertEquals(ScreenCaptureKey.CANCEL, KeyboardShortcuts.screenCaptureKey(111, false, false))
        assertEquals(ScreenCaptureKey.CANCEL, KeyboardShortcuts.screenCaptureKey(4, false, true))
        assertEquals(ScreenCaptureKey.CAPTURE_FOCUSED, KeyboardShortcuts.screenCaptureKey(66, false, true))
        assertEquals(ScreenCaptureKey.PASS, KeyboardShortcuts.screenCaptureKey(24, true, false))
        assertEquals(ScreenCaptureKey.SWALLOW, KeyboardShortcuts.screenCaptureKey(29, false, true))

        // The first two calls differ only in the key code, and the first and third differ only in
        // the fifth and sixth flags.
        assertTrue(KeyboardShortcuts.escapeClosesFindBar(111, true, true, 0, false, false, false))
        assertFalse(KeyboardShortcuts.escapeClosesFindBar(4, true, true, 0, false, false, false))
        assertFalse(KeyboardShortcuts.escapeClosesFindBar(111, true, true, 0, true, true, false))
    }

    @Test
    fun downloadFileNamesStaySafeAndUnique() {
        // Extension lookup that knows only application/pdf.
        val ext = { mime: String -> if (mime == "application/pdf") "pdf" else null }
        // A filename* value is percent-decoded as UTF-8, which yields the space and ü.
        assertEquals("report ü.pdf", DownloadFileNames.resolve("https://h/x", "attachment; filename*=UTF-8''report%20%C3%BC.pdf", null, ext))
        assertEquals("a b.txt", DownloadFileNames.resolve("https://h/x", "attachment; filename=\"a b.txt\"", null, ext))
        // Directory parts are dropped, so only the last segment is kept.
        assertEquals("x.apk", DownloadFileNames.resolve("https://h/x", "attachment; filename=\"../../x.apk\"", null, ext))
        // Without a header, the last path segment is used with the query dropped, and the
        // extension comes from the MIME type.
        assertEquals("doc.pdf", DownloadFileNames.resolve("https://h/files/doc?x=1", null, "application/pdf", ext))
        // With no usable path segment, the name falls back to download.
        assertEquals("download", DownloadFileNames.resolve("https://h/", null, null, ext))
        assertEquals("a_b.txt", DownloadFileNames.sanitize("a:b.txt"))
        val taken = setOf("a.pdf", "a (1).pdf")
        // Numbering starts at (1) and skips taken names, so with a.pdf and a (1).pdf taken, the
        // result is a (2).pdf.
        assertEquals("a (2).pdf", DownloadFileNames.unique("a.pdf") { it in taken })
    }
}
