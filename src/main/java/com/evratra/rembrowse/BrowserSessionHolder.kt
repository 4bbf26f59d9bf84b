/*
 * Builds the app's browser session as one AndroidViewModel and wires it together. It takes the
 * shared Gecko runtime from the application, creates the engine, the extension manager and the
 * storage-backed stores, and hands them to five feature view models. Links between parts are set
 * after construction: the engine tells the extension manager when focus changes, the browser sends
 * downloads to the downloads model, and a collector trims terminal sessions to the open terminal
 * tabs. Everything runs in viewModelScope, so it survives configuration changes and is torn down
 * together in onCleared.
 */
package com.evratra.rembrowse

import android.app.Application
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.evratra.rembrowse.data.AndroidDownloadStorage
import com.evratra.rembrowse.data.AndroidUpdateInstaller
import com.evratra.rembrowse.data.GeckoImageClipboard
import com.evratra.rembrowse.data.ImageClipboard
import com.evratra.rembrowse.data.KeystoreSecretStore
import com.evratra.rembrowse.data.OkHttpAmoApiClient
import com.evratra.rembrowse.data.OkHttpUpdateSource
import com.evratra.rembrowse.data.ScreenshotClipboard
import com.evratra.rembrowse.data.SharedPrefsBrowserStateRepository
import com.evratra.rembrowse.data.SharedPrefsBrowsingHistoryStore
import com.evratra.rembrowse.data.SharedPrefsDefaultExtensionStore
import com.evratra.rembrowse.data.SharedPrefsDownloadHistoryStore
import com.evratra.rembrowse.data.SharedPrefsSitePermissionStore
import com.evratra.rembrowse.data.SharedPrefsTerminalStore
import com.evratra.rembrowse.data.SharedPrefsUpdatePreferences
import com.evratra.rembrowse.engine.GeckoBrowserEngine
import com.evratra.rembrowse.engine.GeckoExtensionManager
import com.evratra.rembrowse.terminal.TrileadSshConnector
import com.evratra.rembrowse.viewmodel.BrowserViewModel
import com.evratra.rembrowse.viewmodel.DownloadsViewModel
import com.evratra.rembrowse.viewmodel.ExtensionsViewModel
import com.evratra.rembrowse.viewmodel.TerminalViewModel
import com.evratra.rembrowse.viewmodel.UpdatesViewModel
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

class BrowserSessionHolder(
    application: Application,
) : AndroidViewModel(application) {
    val androidPermissions: ActivityPermissionBridge
    val imageClipboard: ImageClipboard
    val screenshotClipboard: ScreenshotClipboard
    val engine: GeckoBrowserEngine
    val extensionManager: GeckoExtensionManager
    val browser: BrowserViewModel
    val extensions: ExtensionsViewModel
    val downloads: DownloadsViewModel
    val updates: UpdatesViewModel
    val terminal: TerminalViewModel

    init {
        androidPermissions = ActivityPermissionBridge(application)
        // The cast requires the Application to be RemBrowseApplication; any other Application
        // throws ClassCastException while the holder is being built.
        val geckoRuntime = (application as RemBrowseApplication).geckoRuntime
        imageClipboard = GeckoImageClipboard(application, geckoRuntime)
        // The same clipboard object fills both fields, so GeckoImageClipboard must also implement
        // ScreenshotClipboard or this cast throws.
        screenshotClipboard = imageClipboard as ScreenshotClipboard
        engine = GeckoBrowserEngine(
            context = application,
            runtime = geckoRuntime,
            sitePermissionStore = SharedPrefsSitePermissionStore(application),
            requester = androidPermissions,
        )
        // The first callback adopts a new tab through the engine, which is already assigned here.
        // The second reads browser only when it is called, because browser is assigned further
        // down, so it must not fire before init has finished.
        extensionManager = GeckoExtensionManager(
            geckoRuntime,
            { url -> engine.adoptNewTab(url, null) },
            ::openTabForExtension,
        )
        // This is set only once the extension manager exists, so later focus changes in the engine
        // update the manager's active session.
        engine.onFocusedSessionChanged = extensionManager::setActiveSession

        browser = BrowserViewModel(
            engine = engine,
            repository = SharedPrefsBrowserStateRepository(application),
            historyStore = SharedPrefsBrowsingHistoryStore(application),
        )

        extensions = ExtensionsViewModel(
            extensionManager = extensionManager,
            amoApiClient = OkHttpAmoApiClient(
                // rembrowse.amoBaseUrl points the catalogue search at another server (a local one in tests).
                baseUrl = System.getProperty("rembrowse.amoBaseUrl")
                    ?: "https://addons.mozilla.org/api/v5/addons/search/",
                userAgent = "RemBrowse/0.14.0 (Android; GeckoView)",
            ),
            scope = viewModelScope,
            defaults = SharedPrefsDefaultExtensionStore(application),
        )

        // askBeforeDownloading reads the browser's current settings on every request rather than
        // copying them once, so a settings change applies to the next download.
        downloads = DownloadsViewModel(
            storage = AndroidDownloadStorage(application),
            history = SharedPrefsDownloadHistoryStore(application),
            scope = viewModelScope,
            askBeforeDownloading = { browser.uiState.value.settings.askBeforeDownloading },
            onRequestSettled = browser::closeTabLeftBehindByDownload,
        )
        // The hook is set after both models exist, so browser download requests reach the
        // downloads model.
        browser.downloadHandler = downloads::onDownloadRequested
        // rembrowse.updateUrl points the update check at another server (a local one in tests).
        val updateUrl = System.getProperty("rembrowse.updateUrl")
            ?: "https://releases.example/RemBrowse/releases/latest/download/"
        // updateUrl is passed as both the source host and the baseUrl. onAppStarted runs once,
        // when the holder is created.
        updates = UpdatesViewModel(
            source = OkHttpUpdateSource(
                hostedAt = updateUrl,
                userAgent = "RemBrowse/0.14.0 (Android; GeckoView)",
            ),
            installer = AndroidUpdateInstaller(application),
            preferences = SharedPrefsUpdatePreferences(application),
            updatesDir = File(application.cacheDir, "updates"),
            currentVersionCode = 35,
            supportedAbis = Build.SUPPORTED_ABIS.toList(),
            baseUrl = updateUrl,
            scope = viewModelScope,
        ).also { it.onAppStarted() }
        // postToMain lets the terminal model run its callbacks on the main looper through this
        // handler.
        val mainHandler = Handler(Looper.getMainLooper())
        terminal = TerminalViewModel(
            store = SharedPrefsTerminalStore(application),
            secrets = KeystoreSecretStore(application),
            connector = TrileadSshConnector(),
            scope = viewModelScope,
            postToMain = { block -> mainHandler.post(block) },
            onTabTitleChanged = browser::setTerminalTitle,
        )
        // Keep only the terminal sessions that still have an open terminal tab.
        viewModelScope.launch {
            // For example, if the terminal tabs have ids {a, b} and tab b closes, {a} is emitted
            // and retainSessions({a}) drops b's session. distinctUntilChanged skips state updates
            // that leave the set the same, such as title changes.
            browser.uiState
                .map { state -> state.tabs.filter { it.isTerminal }.map { it.id }.toSet() }
                .distinctUntilChanged()
                .collect(terminal::retainSessions)
        }
    }

    private fun openTabForExtension(url: String) {
        browser.openNewTab(url)
    }

    /**
     * This field lives in the view model, so its value survives activity recreation; it starts as
     * null.
     */
    var filePickerPromptId: String? = null

    /**
     * Copies the content URI into the cache on the IO dispatcher and installs from a file URI of
     * the copy. The timestamp in the file name keeps repeated imports apart. If the stream is null
     * or the copy fails, the error is logged and the result is null.
     */
    fun installLocalExtension(uri: Uri) {
        val application = getApplication<Application>()
        viewModelScope.launch {
            val tempFile = withContext(Dispatchers.IO) {
                runCatching {
                    val directory = File(application.cacheDir, "xpi_imports").apply { mkdirs() }
                    File(directory, "import-${System.currentTimeMillis()}.xpi").also { destination ->
                        application.contentResolver.openInputStream(uri)?.use { input ->
                            destination.outputStream().use { output -> input.copyTo(output) }
                        } ?: error("Unable to open the selected file")
                    }
                }.onFailure { error ->
                    Log.e("MainActivity", "Failed to import local XPI", error)
                }.getOrNull()
            }
            // A failed copy is reported through the extensions model, and no install is attempted.
            if (tempFile == null) {
                extensions.reportError("Couldn't read the selected file.")
            } else {
                // The temporary copy is deleted only when the install reports that it has
                // finished.
                extensions.installFromUri(
                    uri = Uri.fromFile(tempFile).toString(),
                    onFinished = { tempFile.delete() },
                )
            }
        }
    }

    /**
     * Terminal sessions are closed first, then downloads and the browser are shut down, and
     * finally any open extension popup is dismissed.
     */
    override fun onCleared() {
        terminal.closeAll()
        downloads.shutdown()
        browser.shutdown()
        extensionManager.dismissPopup()
    }
}
