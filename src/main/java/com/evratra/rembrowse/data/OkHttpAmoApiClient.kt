/*
 * Fetches Android extension listings from the AMO search endpoint through OkHttp and returns the
 * parsed add-ons wrapped in a Result. Both public calls pass through runQuery. runQuery moves the
 * work onto the IO dispatcher, turns thrown errors into failures and rethrows cancellation. fetch
 * builds the URL and a GET request, runs it, and passes the response body to AmoJsonParser.
 */
package com.evratra.rembrowse.data

import com.evratra.rembrowse.model.AmoAddon
import java.io.IOException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Production [AmoApiClient] backed by OkHttp. Queries the public AMO API:
 * `GET /api/v5/addons/search/` with `app=android&type=extension&lang=en-US`.
 */
class OkHttpAmoApiClient(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build(),
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val baseUrl: String = "https://addons.mozilla.org/api/v5/addons/search/",
    private val userAgent: String = "RemBrowse (Android; GeckoView)",
) : AmoApiClient {

    override suspend fun fetchFeaturedExtensions(pageSize: Int): Result<List<AmoAddon>> =
        runQuery(query = null, pageSize = pageSize)

    /**
     * A blank or whitespace-only query becomes null, so it falls back to the featured, user-sorted
     * listing instead of sending an empty q parameter.
     */
    override suspend fun searchExtensions(query: String, pageSize: Int): Result<List<AmoAddon>> =
        runQuery(query = query.trim().takeIf { it.isNotEmpty() }, pageSize = pageSize)

    private suspend fun runQuery(query: String?, pageSize: Int): Result<List<AmoAddon>> =
        withContext(ioDispatcher) {
            try {
                Result.success(fetch(query, pageSize))
            } catch (ce: CancellationException) {
                // Honor coroutine cancellation — do not swallow it.
                throw ce
            } catch (e: UnknownHostException) {
                // UnknownHostException is an IOException, so it has to be caught before the
                // general Exception branch. It is rewrapped with a readable message and keeps the
                // original as its cause.
                Result.failure(IOException("You appear to be offline. Check your connection and try again.", e))
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    private fun fetch(query: String?, pageSize: Int): List<AmoAddon> {
        // The page size is clamped to 1..50, so 0 is sent as 1 and 80 as 50.
        val url = baseUrl.toHttpUrl().newBuilder()
            .addQueryParameter("app", "android")
            .addQueryParameter("type", "extension")
            .addQueryParameter("lang", "en-US")
            .addQueryParameter("page_size", pageSize.coerceIn(1, 50).toString())
            .apply {
                if (query != null) {
                    addQueryParameter("q", query)
                } else {
                    // Featured view: most-used extensions first.
                    addQueryParameter("sort", "users")
                }
            }
            .build()

        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .header("User-Agent", userAgent)
            .get()
            .build()

        // execute blocks the calling thread, which is why runQuery switches to ioDispatcher. use
        // closes the response on every path, including the throws below.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("addons.mozilla.org returned HTTP ${response.code}")
            }
            val body = response.body?.string()
                ?: throw IOException("Empty response from addons.mozilla.org")
            return AmoJsonParser.parseSearchResponse(body)
        }
    }
}
