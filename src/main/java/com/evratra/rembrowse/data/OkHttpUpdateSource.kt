/*
 * Fetches and verifies app updates over HTTP. fetchManifest resolves the manifest's directory,
 * either the hosted location or a raw repository path pinned to the branch's latest commit, then
 * parses update.json and stamps that directory onto the manifest as baseUrl. download streams an
 * AvailableUpdate into a temporary ".part" file while hashing and counting bytes, and only moves
 * it into place when the size and SHA-256 match. Both run on ioDispatcher and report every error
 * as a failed Result rather than throwing.
 */
package com.evratra.rembrowse.data

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Update source that reads `update.json` either from [hostedAt] or, when that is not set,
 * from the repository's raw files at the latest commit of [branch] (falling back to the
 * branch name when the commit can't be looked up).
 */
class OkHttpUpdateSource(
    private val repository: String = "",
    private val hostedAt: String? = null,
    private val branch: String = "main",
    private val folder: String = "build",
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build(),
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val userAgent: String = "RemBrowse (Android; GeckoView)",
    private val apiBaseUrl: String = "https://api.github.com",
    private val rawBaseUrl: String = "https://raw.githubusercontent.com",
) : UpdateSource {

    override suspend fun fetchManifest(): Result<UpdateManifest> = withContext(ioDispatcher) {
        runCatching {
            val base: String
            val url: String
            if (hostedAt != null) {
                base = hostedAt.trimEnd('/') + "/"
                // Cache-busting query so a hosted manifest is never served stale
                url = base + "update.json?t=" + System.currentTimeMillis()
            } else {
                // A failed commit lookup is swallowed on purpose, so the manifest is still read
                // from the branch name instead of failing the whole fetch.
                val commit = runCatching { latestCommit() }.getOrNull()
                // With repository "a/b", no commit and the defaults, base becomes rawBaseUrl +
                // "/a/b/main/build/", with a single slash even if rawBaseUrl ends in one.
                base = rawBaseUrl.trimEnd('/') + "/" + repository + "/" + (commit ?: branch) + "/" + folder + "/"
                url = base + "update.json"
            }
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", userAgent)
                .header("Cache-Control", "no-cache")
                .build()
            // A non-2xx status, a missing body and an unparseable manifest each throw, and
            // runCatching turns that into a failed Result.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw UpdateHttpException(response.code)
                val body = response.body?.string() ?: throw IOException("Empty response")
                val manifest = UpdateManifests.parse(body) ?: throw UnreadableUpdateException()
                // base is the same directory the manifest was read from, always ending in "/".
                manifest.copy(filesBaseUrl = base)
            }
        }
    }

    @Throws(IOException::class)
    private fun latestCommit(): String {
        val request = Request.Builder()
            .url(apiBaseUrl.trimEnd('/') + "/repos/" + repository + "/commits/" + branch)
            .header("User-Agent", userAgent)
            .header("Accept", "application/vnd.github.sha")
            .header("X-GitHub-Api-Version", "2022-11-28")
            .build()
        return client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw UpdateHttpException(response.code)
            val sha = response.body?.string()?.trim() ?: ""
            // Only exactly 40 lowercase hex characters pass, so an uppercase or shortened id is
            // rejected and the caller falls back to the branch.
            if (!COMMIT_SHA.matches(sha)) throw IOException("Not a commit id")
            sha
        }
    }

    override suspend fun download(
        update: AvailableUpdate,
        file: File,
        onProgress: (Long) -> Unit,
    ): Result<File> = withContext(ioDispatcher) {
        runCatching {
            file.parentFile?.mkdirs()
            // Bytes go to a sibling ".part" file, so the target file appears only after every
            // check below has passed.
            val part = File(file.path + ".part")
            try {
                val request = Request.Builder().url(update.url).header("User-Agent", userAgent).build()
                val digest = MessageDigest.getInstance("SHA-256")
                var received = 0L
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw UpdateHttpException(response.code)
                    val body = response.body ?: throw IOException("Empty response")
                    body.byteStream().use { input ->
                        FileOutputStream(part).use { output ->
                            val buffer = ByteArray(64 * 1024)
                            while (true) {
                                // Checked once per 64 KiB chunk, so cancellation stops the
                                // transfer mid-stream, and the catch below then deletes the
                                // partial file.
                                coroutineContext.ensureActive()
                                val read = input.read(buffer)
                                if (read < 0) break
                                output.write(buffer, 0, read)
                                digest.update(buffer, 0, read)
                                received += read
                                // Checked after every chunk, so an oversized response is cut off
                                // as soon as it passes update.size instead of being read in full.
                                if (received > update.size) throw UpdateIntegrityException("The download is larger than expected")
                                onProgress(received)
                            }
                        }
                    }
                }
                if (received != update.size) throw UpdateIntegrityException("The download is incomplete")
                // Each byte becomes two lowercase hex digits, and the comparison is exact, so
                // update.sha256 must be lowercase too.
                val hash = digest.digest().joinToString(separator = "") { "%02x".format(it) }
                if (hash != update.sha256) throw UpdateIntegrityException("The download is damaged")
                if (!part.renameTo(file)) throw IOException("Couldn't save the update")
            } catch (cause: Throwable) {
                // Any failure, including a size or hash mismatch or a failed rename, removes the
                // ".part" file before the error is rethrown.
                part.delete()
                throw cause
            }
            file
        }
    }

    companion object {
        private val COMMIT_SHA = Regex("[0-9a-f]{40}")
    }
}
