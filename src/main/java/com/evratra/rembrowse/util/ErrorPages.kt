/*
 * Builds a self-contained error page for a failed load. buildHtml escapes the title, message and
 * failed URL with escapeHtml and places them in an inline-styled template, and buildDataUrl wraps
 * that HTML in a base64 data: URL. Colours live in CSS custom properties, which a
 * prefers-color-scheme media query swaps for dark mode. The object keeps no state, so its calls
 * can run in any order.
 */
package com.evratra.rembrowse.util

import java.util.Base64
import kotlin.text.Charsets

/**
 * Local error pages the browser paints itself, following the system light or
 * dark scheme. Rendered via data: URL so they work without any network access.
 */
object ErrorPages {

    /**
     * The escaped URL appears as text and, only for http or https URLs, as the Try again link's
     * href; other schemes get no link.
     */
    fun buildHtml(failedUrl: String, title: String, message: String): String {
        // Escaping happens before interpolation, so a title like "<b>x</b>" shows as literal text
        // rather than markup.
        val safeTitle = escapeHtml(title)
        val safeMessage = escapeHtml(message)
        val safeUrl = escapeHtml(failedUrl)
        return """
            <!DOCTYPE html>
            <html lang="en">
            <head>
            <meta charset="utf-8">
            <meta name="viewport" content="width=device-width, initial-scale=1">
            <title>$safeTitle</title>
            <style>
              :root { color-scheme: light dark; --bg:#ffffff; --fg:#09090b; --muted:#52525b; --line:#e4e4e7; --accent:#2563eb; --on-accent:#ffffff; }
              @media (prefers-color-scheme: dark) {
                :root { --bg:#0f0f10; --fg:#fafafa; --muted:#a1a1aa; --line:#3f3f46; --accent:#60a5fa; --on-accent:#0b1220; }
              }
              html, body { height: 100%; margin: 0; }
              body { background: var(--bg); color: var(--fg); font: 16px/1.5 system-ui, sans-serif;
                     display: flex; align-items: center; justify-content: center; }
              main { max-width: 30rem; padding: 2rem 1.5rem; }
              h1 { font-size: 1.375rem; font-weight: 600; line-height: 1.3; margin: 0 0 .5rem; }
              p { color: var(--muted); margin: 0 0 1rem; }
              .url { border-top: 1px solid var(--line); padding-top: 1rem; font-size: .875rem;
                     overflow-wrap: anywhere; }
              .retry { display: inline-block; margin-top: .5rem; padding: .625rem 1.25rem; border-radius: 999px;
                       background: var(--accent); color: var(--on-accent); font-weight: 600; text-decoration: none; }
              .retry:focus-visible { outline: 2px solid var(--fg); outline-offset: 2px; }
            </style>
            </head>
            <body>
            <main>
              <h1>$safeTitle</h1>
              <p>$safeMessage</p>
              <p class="url">$safeUrl</p>
              ${if (UrlResolver.isWebUrl(failedUrl)) "<a class=\"retry\" href=\"$safeUrl\">Try again</a>" else ""}
            </main>
            </body>
            </html>
        """.trimIndent()
    }

    /** Build a `data:` URL for the page, suitable for `loadUrl`. */
    fun buildDataUrl(failedUrl: String, title: String, message: String): String {
        val html = buildHtml(failedUrl, title, message)
        // Base64 over the UTF-8 bytes keeps characters such as # or % in the page from being read
        // as data URL syntax.
        val encoded = Base64.getEncoder().encodeToString(html.toByteArray(Charsets.UTF_8))
        return "data:text/html;charset=utf-8;base64,$encoded"
    }

    /**
     * Each character is mapped once, so "&amp;" becomes "&amp;amp;". Quotes are escaped because
     * the URL lands inside a double-quoted href attribute. The +16 is only a starting capacity.
     */
    fun escapeHtml(text: String): String = buildString(text.length + 16) {
        for (c in text) when (c) {
            '&' -> append("&amp;")
            '<' -> append("&lt;")
            '>' -> append("&gt;")
            '"' -> append("&quot;")
            '\'' -> append("&#39;")
            else -> append(c)
        }
    }
}
