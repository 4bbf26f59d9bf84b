package com.evratra.rembrowse.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SiteOriginsTest {
    @Test
    fun originsAndSitesAreCanonical() {
        assertEquals("https://example.com", SiteOrigins.originOf("HTTPS://user@Example.COM:443/path?q"))
        assertEquals("http://example.com:8080", SiteOrigins.originOf("http://example.com:8080/"))
        assertEquals("https://xn--bcher-kva.example", SiteOrigins.originOf("https://Bücher.example/"))
        assertNull(SiteOrigins.originOf("ftp://example.com/"))
        assertEquals("https://github.com", SiteOrigins.siteOf("https://docs.github.com/en"))
        assertEquals("http://localhost", SiteOrigins.siteOf("http://localhost/"))
    }

    @Test
    fun notificationIconsOnLocalAddressesAreRefused() {
        assertNull(SiteNotifications.iconUrlOf("http://0000000000000177.0.0.1/icon.png"))
        assertEquals("https://example.com/icon.png", SiteNotifications.iconUrlOf("https://example.com/icon.png"))
    }

    @Test
    fun punycodeEncodesEachLabelAcrossIdeographicDots() {
        assertEquals("xn--bcher-kva.example", SiteOrigins.Punycode.hostToAscii("Bücher.example"))
        assertEquals("xn--r8jz45g.xn--mnchen-3ya", SiteOrigins.Punycode.hostToAscii("例え。münchen"))
    }

    @Test
    fun displayHostUsesTheRememberedFormForHostAndSuffixes() {
        SiteOrigins.rememberDisplayForm("https://www.münchen.example/x")
        assertEquals("www.münchen.example", SiteOrigins.displayHost("https://www.xn--mnchen-3ya.example"))
        assertEquals("münchen.example:8443", SiteOrigins.displayHost("https://xn--mnchen-3ya.example:8443"))
        assertEquals("plain.example", SiteOrigins.displayHost("https://plain.example"))
    }
}
