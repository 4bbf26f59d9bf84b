package com.evratra.rembrowse.viewmodel

import com.evratra.rembrowse.data.DownloadHistoryStore
import com.evratra.rembrowse.data.DownloadStorage
import com.evratra.rembrowse.data.DownloadTarget
import com.evratra.rembrowse.model.DownloadItem
import com.evratra.rembrowse.model.DownloadNotice
import com.evratra.rembrowse.model.DownloadRequest
import com.evratra.rembrowse.model.DownloadStatus
import com.evratra.rembrowse.model.DownloadsUiState
import com.evratra.rembrowse.util.UrlResolver
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Owns the lifecycle of every download: request → (optional approval) → background write to
 * [DownloadStorage] → final state. The byte copy runs on the injected [ioDispatcher].
 */
class DownloadsViewModel(
    private val storage: DownloadStorage,
    private val history: DownloadHistoryStore,
    private val scope: CoroutineScope,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val askBeforeDownloading: () -> Boolean = { true },
    private val onRequestSettled: (DownloadRequest) -> Unit = {},
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val idGenerator: () -> String = { UUID.randomUUID().toString() },
) {
    // The saved history is loaded synchronously when the view model is built.
    private val _uiState = MutableStateFlow(DownloadsUiState(items = history.load()))
    val uiState: StateFlow<DownloadsUiState> = _uiState.asStateFlow()

    /** Human-readable label for the storage-location row. */
    val locationLabel: String get() = storage.locationLabel

    /** True when downloads land in a shared folder that can be shown. */
    val canShowFolder: Boolean get() = storage.isSharedFolder

    // Read by cancel() on the caller's thread and removed from by the copy job on the IO
    // dispatcher.
    private val running = ConcurrentHashMap<String, Running>()

    /**
     * Entry point for a newly-initiated download. When the user's "Ask before downloading"
     * preference is on AND the download did not come with [DownloadRequest.skipConfirmation],
     * the request is parked in [DownloadsUiState.pendingRequests] — its body is held open
     * (unread) until the user approves or declines; multiple requests queue up. Otherwise it
     * starts immediately.
     */
    fun onDownloadRequested(request: DownloadRequest) {
        // The preference is only consulted when the request does not skip confirmation.
        val askFirst = !request.skipConfirmation && askBeforeDownloading()
        if (!askFirst) {
            start(request)
            return
        }
        if (_uiState.value.pendingRequests.size >= MAX_PENDING_REQUESTS) {
            decline(request) // too many unanswered prompts — drop it rather than queue it
            return
        }
        _uiState.update { it.copy(pendingRequests = it.pendingRequests + request) }
    }

    /**
     * Resolves [DownloadsUiState.pendingRequest]: accept starts it, decline discards its body and
     * reports it through [onRequestSettled].
     */
    fun answerPendingRequest(accept: Boolean) {
        val pending = _uiState.value.pendingRequest ?: return
        // Removes by identity, so only this exact request leaves the queue even if another queued
        // request compares equal to it.
        _uiState.update { it.copy(pendingRequests = it.pendingRequests.filter { r -> r !== pending }) }
        if (accept) start(pending) else decline(pending)
    }

    private fun start(request: DownloadRequest) {
        val id = idGenerator()
        val item = DownloadItem(
            id = id,
            fileName = request.fileName,
            sourceUrl = if (UrlResolver.isWebUrl(request.url)) request.url
            else request.url.substringBefore(':') + ":", // keep only the scheme of non-web URLs
            mimeType = request.mimeType,
            totalBytes = request.contentLength.takeIf { it > 0 } ?: -1L,
            startedAtMillis = clock(),
        )
        val job = Running(request)
        // Registered before the copy starts, so cancel() works from the moment the item appears.
        running[id] = job
        _uiState.update {
            it.copy(
                items = trimmed(listOf(item) + it.items),
                notice = DownloadNotice(id, item.fileName, DownloadStatus.IN_PROGRESS),
            )
        }
        scope.launch(ioDispatcher) {
            copyToStorage(id, job)
            // Reported whether the copy completed, failed or was cancelled.
            settle(request)
        }
    }

    /**
     * The declined equivalent of [start]: the held body is closed on [ioDispatcher] and nothing
     * is written.
     */
    private fun decline(request: DownloadRequest) {
        scope.launch(ioDispatcher) {
            runCatching { request.body.close() }
            settle(request)
        }
    }

    private fun copyToStorage(id: String, job: Running) {
        val request = job.request
        var written = 0L
        var target: DownloadTarget? = null
        val contentUri = try {
            if (job.cancelled) null else {
                val created = storage.create(request.fileName, request.mimeType)
                target = created
                // The target may carry a different file name than the one requested.
                updateItem(id) { it.copy(fileName = created.fileName) }
                created.openOutput().use { out ->
                    val buf = ByteArray(64 * 1024)
                    var lastReported = 0L
                    while (true) {
                        if (job.cancelled) break
                        val n = request.body.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        written += n
                        // Progress is pushed every 256 KiB, i.e. about every four full 64 KiB
                        // reads, rather than on every read.
                        if (written - lastReported >= 256 * 1024) {
                            updateItem(id) { it.copy(receivedBytes = written) }
                            lastReported = written
                        }
                    }
                }
                // A cancel during the last write still skips the commit, so the target is
                // discarded below.
                if (job.cancelled) null else created.commit()
            }
        } catch (_: Exception) {
            // A read that fails because cancel() closed the body also lands here and is reported
            // as CANCELLED, not FAILED.
            null // the status is derived below from the control flag, not the thrown kind
        } finally {
            runCatching { request.body.close() }
            // Once removed, cancel() for this id finds nothing and returns without touching the
            // state.
            running.remove(id)
        }

        // The order matters: a committed download stays COMPLETED even if cancel() set the flag
        // after the commit.
        val finalStatus = when {
            contentUri != null -> DownloadStatus.COMPLETED
            job.cancelled -> DownloadStatus.CANCELLED
            else -> DownloadStatus.FAILED
        }
        // An unfinished target is discarded.
        if (contentUri == null) target?.let { runCatching { it.discard() } }
        _uiState.update { current ->
            val items = current.items.map {
                if (it.id != id) it
                else if (contentUri != null) {
                    // On success the byte count becomes the total, replacing -1 when the length
                    // was unknown.
                    it.copy(totalBytes = written, receivedBytes = written, status = finalStatus, contentUri = contentUri)
                } else {
                    it.copy(receivedBytes = written, status = finalStatus)
                }
            }
            // Fall back to the requested name if the item is no longer listed.
            val fileName = items.firstOrNull { it.id == id }?.fileName ?: request.fileName
            // A cancelled download gets no notice of its own.
            val notice = if (finalStatus == DownloadStatus.CANCELLED) {
                // Keeps a notice that belongs to another download; this one was already cleared by
                // cancel().
                current.notice?.takeIf { it.itemId != id }
            } else {
                DownloadNotice(id, fileName, finalStatus)
            }
            current.copy(items = items, notice = notice)
        }
        persist()
    }

    /**
     * Cancels a running download. The copy loop checks the flag before creating the target and
     * before every read; the item is kept with a cancelled status.
     */
    fun cancel(id: String) {
        val job = running[id] ?: return
        job.cancelled = true
        _uiState.update { current ->
            current.copy(
                items = current.items.map {
                    // This is provisional; the copy job's final update overwrites the status with
                    // CANCELLED, FAILED or COMPLETED.
                    if (it.id == id) it.copy(status = DownloadStatus.CANCELLED) else it
                },
                notice = current.notice?.takeIf { it.itemId != id },
            )
        }
        // Closing may block, so it runs on the IO dispatcher. The copy job still performs the
        // final state transition.
        scope.launch(ioDispatcher) { runCatching { job.request.body.close() } }
    }

    private fun updateItem(id: String, transform: (DownloadItem) -> DownloadItem) {
        _uiState.update { current ->
            current.copy(items = current.items.map { if (it.id == id) transform(it) else it })
        }
    }

    private fun settle(request: DownloadRequest) {
        // Runs on the scope's own dispatcher rather than the IO dispatcher.
        scope.launch { onRequestSettled(request) }
    }

    /** Removes a finished item from the list. */
    fun remove(id: String) {
        // In-progress items are not removed from the list.
        _uiState.update { current ->
            val items = current.items.filterNot { it.id == id && !it.isInProgress }
            current.copy(items = items, notice = current.notice?.takeIf { it.itemId != id })
        }
        persist()
    }

    /** Drops completed/failed/cancelled items and clears the notice. */
    fun clearFinished() {
        // Running downloads are kept so their copy job can still update them.
        _uiState.update { current -> current.copy(items = current.items.filter { it.isInProgress }, notice = null) }
        persist()
    }

    /** Opens a completed download in an external app. */
    fun open(id: String, launch: (DownloadItem) -> Boolean) {
        // Only completed items with a content URI can be opened; anything else is ignored.
        val item = _uiState.value.items.firstOrNull { it.id == id && it.status == DownloadStatus.COMPLETED } ?: return
        val uri = item.contentUri ?: return
        scope.launch {
            // The existence check may touch storage, so it runs off the scope's dispatcher.
            val exists = withContext(ioDispatcher) { storage.exists(uri) }
            when {
                !exists -> reportMessage("${item.fileName} has been moved or deleted.")
                !launch(item) -> reportMessage("No app on this device can open ${item.fileName}.")
            }
        }
    }

    fun reportMessage(message: String) {
        _uiState.update { it.copy(message = message) }
    }

    fun clearMessage() {
        _uiState.update { it.copy(message = null) }
    }

    /** Clears the current notice. */
    fun dismissNotice() {
        _uiState.update { it.copy(notice = null) }
    }

    fun shutdown() {
        running.values.forEach {
            it.cancelled = true
            runCatching { it.request.body.close() }
        }
        // Parked requests have their bodies closed too, since they were held open unread.
        _uiState.value.pendingRequests.forEach { runCatching { it.body.close() } }
    }

    private fun persist() {
        // In-progress items are never saved, so an interrupted download is not restored as
        // running.
        history.save(_uiState.value.items.filterNot { it.isInProgress })
    }

    /** Bounds the history to [MAX_ITEMS] entries where possible. */
    private fun trimmed(items: List<DownloadItem>): List<DownloadItem> {
        // Example: with 52 entries, the two oldest finished ones are dropped. If too few are
        // finished, the list stays above the limit.
        if (items.size <= MAX_ITEMS) return items
        var remaining = items.size - MAX_ITEMS
        // Drop the oldest non-active entries first; in-progress rows are never evicted.
        return items.asReversed().filter { item ->
            if (remaining > 0 && !item.isInProgress) {
                remaining--
                false
            } else true
        }.asReversed()
    }

    private class Running(
        val request: DownloadRequest,
    ) {
        /**
         * Written by cancel() or shutdown() and read by the copy loop on another thread.
         */
        @Volatile
        var cancelled = false
    }

    companion object {
        private const val MAX_ITEMS = 50

        /** Max parked "Ask before downloading" prompts; beyond this a request is declined outright. */
        private const val MAX_PENDING_REQUESTS = 5
    }
}
