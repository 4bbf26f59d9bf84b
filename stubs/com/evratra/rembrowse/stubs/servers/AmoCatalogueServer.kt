/*
 * Local replacement for the add-ons catalogue (addons.mozilla.org), for this machine only: answers
 * the AMO search path OkHttpAmoApiClient calls (GET /api/v5/addons/search/ with q or sort=users,
 * page_size, app, type, lang) by searching the add-ons of a data file (stubs/amo/addons.json), and
 * serves the .xpi files its answers link to. The .xpi files are small zips holding a manifest.json
 * (id in browser_specific_settings.gecko.id, name, version), built in memory from the data at start.
 * Search is answered over http; the .xpi files over https (the app drops non-https download links),
 * with LocalKey's self-signed certificate.
 */
package com.evratra.rembrowse.stubs.servers

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

class AmoCatalogueServer(dataFile: File, port: Int = 0, filesPort: Int = 0) : Closeable {
    private val api = HttpServer.create(InetSocketAddress(LocalKey.LOOPBACK, port), 0)
    private val files = HttpsServer.create(InetSocketAddress(LocalKey.LOOPBACK, filesPort), 0).apply {
        httpsConfigurator = HttpsConfigurator(LocalKey.serverContext)
    }

    /** The search address, for OkHttpAmoApiClient's baseUrl. */
    val searchUrl = "http://127.0.0.1:${api.address.port}$SEARCH_PATH"

    /** Where the .xpi files are served, e.g. `https://127.0.0.1:port/files/ublock-origin-1.62.0.xpi`. */
    val filesUrl = "https://127.0.0.1:${files.address.port}/files/"

    private val addons: List<JSONObject> = JSONObject(dataFile.readText()).getJSONArray("addons").let { array ->
        List(array.length()) { array.getJSONObject(it) }
    }
    private val xpis: Map<String, ByteArray> = addons.associate { fileName(it) to xpi(it) }

    init {
        api.createContext(SEARCH_PATH) { exchange -> exchange.use { search(it) } }
        files.createContext("/files/") { exchange -> exchange.use { serveFile(it) } }
        api.start()
        files.start()
    }

    private fun search(exchange: HttpExchange) {
        if (exchange.requestURI.path != SEARCH_PATH) return exchange.send(404, "Not found", "text/plain")
        // Only q, page_size, type and app are read. Any sort or page parameter changes nothing,
        // and matches always come ordered by users, most first, unlike the real catalogue, which
        // orders by those parameters and by relevance for a query.
        val params = (exchange.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
            val (key, value) = (it.split('=', limit = 2) + "").take(2)
            URLDecoder.decode(key, Charsets.UTF_8) to URLDecoder.decode(value, Charsets.UTF_8)
        }
        val pageSize = params["page_size"]?.toIntOrNull()?.coerceIn(1, 50) ?: 25
        val terms = params["q"].orEmpty().lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        // Every add-on here is an extension for Android; another type or app has no entries.
        val matches = addons
            .filter { params["type"] in listOf(null, "extension") && params["app"] in listOf(null, "android") }
            .filter { addon ->
                val text = (addon.getString("name") + " " + addon.optString("summary")).lowercase()
                terms.all { it in text }
            }
            .sortedByDescending { it.optLong("users") }
        val results = JSONArray()
        matches.take(pageSize).forEach { results.put(result(it)) }
        // next and previous are always null, so results past the first page_size matches cannot be
        // reached. The real catalogue links to further pages when count exceeds the page size.
        val body = JSONObject()
            .put("page_size", pageSize)
            .put("count", matches.size)
            .put("next", JSONObject.NULL)
            .put("previous", JSONObject.NULL)
            .put("results", results)
        exchange.send(200, body.toString(), "application/json")
    }

    private fun result(addon: JSONObject): JSONObject {
        val authors = JSONArray()
        addon.optJSONArray("authors")?.let { names ->
            for (i in 0 until names.length()) authors.put(JSONObject().put("name", names.getString(i)))
        }
        return JSONObject()
            .put("guid", addon.getString("guid"))
            .put("slug", addon.getString("slug"))
            .put("type", "extension")
            .put("name", addon.getString("name"))
            .put("summary", addon.optString("summary"))
            .put("authors", authors)
            .put("ratings", JSONObject().put("average", addon.optDouble("rating", 0.0)))
            .put("weekly_downloads", addon.optLong("weekly_downloads"))
            .put("average_daily_users", addon.optLong("users"))
            .put(
                "current_version",
                JSONObject()
                    .put("version", addon.getString("version"))
                    .put("file", JSONObject().put("url", filesUrl + fileName(addon))),
            )
    }

    private fun serveFile(exchange: HttpExchange) {
        val bytes = xpis[exchange.requestURI.path.removePrefix("/files/")]
            ?: return exchange.send(404, "Not found", "text/plain")
        exchange.responseHeaders.set("Content-Type", "application/x-xpinstall")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun fileName(addon: JSONObject) = "${addon.getString("slug")}-${addon.getString("version")}.xpi"

    /**
     * The zip holds only manifest.json and carries no signature entries, whereas files served by
     * the real catalogue are signed.
     */
    private fun xpi(addon: JSONObject): ByteArray {
        val manifest = JSONObject()
            .put("manifest_version", 2)
            .put("name", addon.getString("name"))
            .put("version", addon.getString("version"))
            .put("description", addon.optString("summary"))
            .put("browser_specific_settings", JSONObject().put("gecko", JSONObject().put("id", addon.getString("guid"))))
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry("manifest.json"))
            zip.write(manifest.toString(2).toByteArray())
            zip.closeEntry()
        }
        return out.toByteArray()
    }

    override fun close() {
        api.stop(0)
        files.stop(0)
    }

    private companion object {
        const val SEARCH_PATH = "/api/v5/addons/search/"
    }
}

internal fun HttpExchange.send(status: Int, text: String, type: String) {
    val bytes = text.toByteArray()
    responseHeaders.set("Content-Type", "$type; charset=utf-8")
    sendResponseHeaders(status, bytes.size.toLong())
    responseBody.write(bytes)
}

internal inline fun HttpExchange.use(block: (HttpExchange) -> Unit) {
    try {
        block(this)
    } finally {
        close()
    }
}
