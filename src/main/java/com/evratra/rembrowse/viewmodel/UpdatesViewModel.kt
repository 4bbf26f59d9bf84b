package com.evratra.rembrowse.viewmodel

import com.evratra.rembrowse.data.AvailableUpdate
import com.evratra.rembrowse.data.InstallOutcome
import com.evratra.rembrowse.data.UnreadableUpdateException
import com.evratra.rembrowse.data.UpdateHttpException
import com.evratra.rembrowse.data.UpdateInstaller
import com.evratra.rembrowse.data.UpdateIntegrityException
import com.evratra.rembrowse.data.UpdateManifests
import com.evratra.rembrowse.data.UpdatePreferences
import com.evratra.rembrowse.data.UpdateSource
import com.evratra.rembrowse.model.UpdateStatus
import com.evratra.rembrowse.model.UpdatesUiState
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class UpdatesViewModel(
    private val source: UpdateSource,
    private val installer: UpdateInstaller,
    private val preferences: UpdatePreferences,
    private val updatesDir: File,
    private val currentVersionCode: Int,
    private val supportedAbis: List<String>,
    private val baseUrl: String,
    private val scope: CoroutineScope,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val clock: () -> Long = System::currentTimeMillis
) {
    private val _uiState = MutableStateFlow(
        UpdatesUiState(
            checkAutomatically = preferences.checkAutomatically,
            lastCheckedMillis = preferences.lastCheckedMillis
        )
    )
    val uiState: StateFlow<UpdatesUiState> = _uiState.asStateFlow()

    /**
     * Check, download and install share this one job, and each entry point returns while it is
     * active, so at most one of them starts at a time.
     */
    private var job: Job? = null

    /** True only after Android prompted for install permission for the current install action. */
    private var installWhenAllowed: Boolean = false

    fun onAppStarted() {
        // A second Activity launch must not start a second automatic check.
        if (job?.isActive == true) {
            return
        }

        // The prune finishes before the check starts, so a download started later cannot have its
        // file removed by this prune.
        job = scope.launch {
            // The local APK cache is disposable, so prune it on every app start regardless of the
            // check-frequency setting.
            withContext(ioDispatcher) { clearDownloads() }
            if (isCheckDue()) {
                runCheck(automatic = true)
            }
        }
    }

    fun onResumed() {
        if (!installWhenAllowed) {
            return
        }

        // Resumed only means the user left Android's permission screen. Re-arm this before checking
        // so we invoke the installer at most once per permission prompt.
        installWhenAllowed = false
        if (installer.canInstallPackages()) {
            install()
        }
    }

    fun checkNow() {
        if (job?.isActive == true) {
            return
        }

        job = scope.launch { runCheck(automatic = false) }
    }

    fun setCheckAutomatically(enabled: Boolean) {
        preferences.checkAutomatically = enabled
        _uiState.update { it.copy(checkAutomatically = enabled) }

        // Enabling may start a check right away. Disabling leaves a running job alone.
        if (enabled && isCheckDue() && job?.isActive != true) {
            job = scope.launch { runCheck(automatic = true) }
        }
    }

    fun downloadAndInstall() {
        val update = when (val status = _uiState.value.status) {
            is UpdateStatus.Available -> status.update
            is UpdateStatus.Failed -> status.update ?: return
            else -> return
        }
        if (job?.isActive == true) {
            return
        }
        // Defensive: an isActive null-race shouldn't trigger a concurrent download into the same
        // temp file. Capture any previous job and join it before replacing this one.
        val previousJob = job

        // Set before launching so the UI shows Downloading at once, and any notice or message is
        // cleared.
        _uiState.update {
            it.copy(status = UpdateStatus.Downloading(update, receivedBytes = 0), notice = null, message = null)
        }

        job = scope.launch {
            previousJob?.join()
            val target = File(updatesDir, "RemBrowse-${update.versionCode}-${update.abi}.apk")
            // Starting a new download makes any older payload unreachable from the UI state.
            withContext(ioDispatcher) { clearDownloads() }

            source.download(update, target) { received -> onProgress(update, received) }
                .onSuccess { file ->
                    _uiState.update { it.copy(status = UpdateStatus.ReadyToInstall(update, file)) }
                    runInstall()
                }
                .onFailure { error ->
                    if (error is CancellationException) throw error
                    _uiState.update {
                        it.copy(status = UpdateStatus.Failed(error.downloadFailure(), update))
                    }
                }
        }
    }

    fun cancelDownload() {
        val status = _uiState.value.status as? UpdateStatus.Downloading ?: return
        job?.cancel()
        // Set right after cancelling. The download's failure handler rethrows
        // CancellationException instead of writing Failed, so this Available state stays.
        _uiState.update { it.copy(status = UpdateStatus.Available(status.update)) }
    }

    /** The remaining system handoff after Android grants install permission. */
    fun install() {
        if (_uiState.value.status !is UpdateStatus.ReadyToInstall || job?.isActive == true) {
            return
        }

        job = scope.launch { runInstall() }
    }

    fun acceptNotice() {
        _uiState.update { it.copy(notice = null) }
        // Does nothing unless the status is Available or a Failed status that carries an update.
        downloadAndInstall()
    }

    fun dismissNotice() {
        val notice = _uiState.value.notice ?: return
        // Only this exact version code is suppressed; a later release can raise a notice again.
        preferences.dismissedVersionCode = notice.versionCode
        _uiState.update { it.copy(notice = null) }
    }

    private suspend fun runCheck(automatic: Boolean) {
        // Captured before switching to Checking so a failed automatic check can put this status
        // back.
        val previous = _uiState.value.status
        _uiState.update { it.copy(status = UpdateStatus.Checking, message = null) }

        source.fetchManifest()
            .onSuccess { manifest ->
                val now = clock()
                preferences.lastCheckedMillis = now

                val available = UpdateManifests.updateFor(
                    manifest = manifest,
                    installedVersionCode = currentVersionCode,
                    supportedAbis = supportedAbis,
                    baseUrl = baseUrl
                )
                _uiState.update { current ->
                    current.copy(
                        status = available?.let { UpdateStatus.Available(it) } ?: UpdateStatus.UpToDate,
                        lastCheckedMillis = now,
                        // No update clears the notice. A manual check doesn't raise one, and
                        // neither does an automatic check that finds a version the user dismissed.
                        notice = when {
                            available == null -> null
                            // Only an automatic check raises a notice, and never for the version
                            // code stored by dismissNotice.
                            automatic && available.versionCode != preferences.dismissedVersionCode -> available
                            else -> current.notice
                        }
                    )
                }
            }
            .onFailure { error ->
                if (error is CancellationException) throw error

                // A failed automatic check keeps the state it started from.
                _uiState.update { current ->
                    current.copy(
                        status = if (automatic) previous else UpdateStatus.Failed(error.checkFailure())
                    )
                }
            }
    }

    private suspend fun runInstall() {
        // Returns if the status changed to something other than ReadyToInstall before this ran.
        val ready = _uiState.value.status as? UpdateStatus.ReadyToInstall ?: return

        // Installing reads the whole APK, so it runs on the I/O dispatcher.
        val outcome = withContext(ioDispatcher) { installer.install(ready.file, ready.update) }
        when (outcome) {
            InstallOutcome.Started -> _uiState.update { it.copy(message = null) }
            InstallOutcome.PermissionNeeded -> {
                // onResumed reads this flag and retries once when the user comes back.
                installWhenAllowed = true
                _uiState.update {
                    it.copy(message = "Allow RemBrowse to install apps, then come back here to finish updating.")
                }
            }

            is InstallOutcome.Rejected -> {
                // Never leave a rejected file in the cache.
                withContext(ioDispatcher) { ready.file.delete() }
                _uiState.update { it.copy(status = UpdateStatus.Failed(outcome.message), message = null) }
            }
        }
    }

    private fun onProgress(update: AvailableUpdate, receivedBytes: Long) {
        _uiState.update { current ->
            val status = current.status as? UpdateStatus.Downloading
            // Callbacks from a download that is no longer the one shown, after a cancel or a newer
            // download, leave the state untouched.
            if (status == null || status.update != update) {
                current
            } else {
                // Progress is published at most once per 1% of the size, plus on completion.
                val minimumStep = (update.size / 100).coerceAtLeast(1)
                val complete = receivedBytes == update.size
                val movedEnough = receivedBytes - status.receivedBytes >= minimumStep
                if (complete || movedEnough) {
                    current.copy(status = UpdateStatus.Downloading(update, receivedBytes))
                } else {
                    current
                }
            }
        }
    }

    private fun isCheckDue(): Boolean {
        if (!preferences.checkAutomatically) {
            return false
        }

        val lastChecked = preferences.lastCheckedMillis ?: return true
        val now = clock()
        // A backward clock correction must not suppress checks indefinitely, so only a positive
        // elapsed interval below 24h is deferred.
        return now < lastChecked || now - lastChecked >= 24L * 60L * 60L * 1_000L
    }

    /** Deletes every file in the updates directory. */
    private fun clearDownloads() {
        // listFiles returns null when the directory is missing or unreadable, and then nothing is
        // deleted.
        updatesDir.listFiles()?.forEach { it.delete() }
    }

    private fun Throwable.checkFailure(): String = when {
        // A 404 gets its own message because it means the update information is missing, not that
        // the server failed.
        this is UpdateHttpException && code == 404 -> "Update information isn't available right now. Try again later."
        this is UpdateHttpException -> "The update server had a problem (error $code). Try again later."
        this is UnreadableUpdateException -> "The update information couldn't be read."
        else -> "Couldn't reach the update server. Check your connection and try again."
    }

    private fun Throwable.downloadFailure(): String = when (this) {
        is UpdateIntegrityException -> "$message, so it wasn't installed. Try again."
        is UpdateHttpException -> "Couldn't download the update (error $code). Try again later."
        else -> "The download stopped. Check your connection and try again."
    }

    companion object
}
