/*
 * Hosts the browser in one activity. It connects the long-lived session holder to a Compose UI
 * wrapped in a shortcut-key layout, and it turns incoming intents (web links and site-notification
 * taps) into tabs. It also handles the Android side of file pickers, permission requests,
 * screenshots to the clipboard, desktop fullscreen and opening downloads. Key events go through
 * one chain in both dispatchKeyEvent and interceptShortcutBeforeIme: taken-key follow-ups,
 * screen-capture keys, find-bar Escape and shortcuts. The steps share takenKeys, swallowEnterKeyUp
 * and findBarCloseKeyCode, so a key acted on at its press doesn't also deliver its repeats or
 * release to the focused view.
 */
package com.evratra.rembrowse

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ViewConfiguration

import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.ViewModelLazy

import com.evratra.rembrowse.data.AndroidDownloadStorage
import com.evratra.rembrowse.engine.GeckoSiteNotifications
import com.evratra.rembrowse.engine.PaneGeckoView
import com.evratra.rembrowse.engine.SwipeNavigation
import com.evratra.rembrowse.engine.TouchpadInputFilter
import com.evratra.rembrowse.engine.WindowScreenshot
import com.evratra.rembrowse.engine.asPageLayer
import com.evratra.rembrowse.model.DownloadItem
import com.evratra.rembrowse.model.LayoutMode
import com.evratra.rembrowse.model.PagePrompt
import com.evratra.rembrowse.model.PageRendering
import com.evratra.rembrowse.model.PxRect
import com.evratra.rembrowse.model.SettingsSection
import com.evratra.rembrowse.terminal.TerminalScreenView
import com.evratra.rembrowse.ui.BrowserChromeState
import com.evratra.rembrowse.ui.components.ChromePointerIconClaim
import com.evratra.rembrowse.ui.components.ScreenshotResult
import com.evratra.rembrowse.ui.theme.remColorScheme
import com.evratra.rembrowse.util.BrowserShortcut
import com.evratra.rembrowse.util.KeyboardShortcuts
import com.evratra.rembrowse.util.PhysicalKeyRouter
import com.evratra.rembrowse.util.PhysicalTyping
import com.evratra.rembrowse.util.ScreenCaptureKey
import com.evratra.rembrowse.util.TakenKeys
import com.evratra.rembrowse.util.UrlResolver
import com.evratra.rembrowse.viewmodel.BrowserViewModel

import java.util.WeakHashMap
import java.util.concurrent.CancellationException

import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.job
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

import org.mozilla.geckoview.GeckoView

/**
 * The activity's own fields (chrome, key tracking, touchpad filter) are rebuilt with each new
 * instance, while state that must outlive a recreation is reached through holder.
 */
class MainActivity : ComponentActivity() {

    /** The long-lived state (browser, engine, downloads, extensions, settings), kept
     * across configuration changes. */
    internal val holder: BrowserSessionHolder by ViewModelLazy(
        BrowserSessionHolder::class,
        ActivityViewModelStoreProvider(this),
        ActivityDefaultViewModelFactory(this),
        ActivityCreationExtrasProvider(null, this),
    )

    /** Activity-local ephemeral chrome state (not worth persisting). */
    internal val chrome = BrowserChromeState()

    /** The pointer-icon claim held by the browser chrome. */
    internal val chromePointerIcon = ChromePointerIconClaim()

    /** Pane [GeckoView]s and the id of the tab each one shows, read when capturing the screen.
     * Weak keys, so a detached view isn't kept alive here. */
    internal val paneViewTabs = WeakHashMap<GeckoView, String>()

    /**
     * The result is a nullable Uri, and null becomes an empty list, which onFilesPicked treats as
     * a dismissed prompt; the launcher is a property initializer so it is registered before the
     * activity starts.
     */
    private val pickOneFileLauncher = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        onFilesPicked(listOfNotNull(uri))
    }
    /**
     * An empty result list from this launcher also resolves the prompt as dismissed.
     */
    private val pickFilesLauncher = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        onFilesPicked(uris)
    }

    /** Picks the .xpi to install in the Extensions panel. */
    internal val pickLocalXpiLauncher = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) holder.installLocalExtension(uri)
    }

    /** Requests the Android OS permissions Gecko gates behind runtime grants. */
    private val androidPermissionsLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { holder.androidPermissions.onResult() }

    /**
     * A stable function value, not `androidPermissionsLauncher::launch`: a bound reference is a fresh
     * instance on every evaluation, so attaching and detaching it wouldn't match.
     */
    private val launchAndroidPermissions: (Array<String>) -> Unit = { androidPermissionsLauncher.launch(it) }

    /**
     * Filters touchpad input before it reaches the views — see [TouchpadInputFilter]. Lazy, since the
     * display metrics aren't available while the activity is constructed.
     */
    private val touchpad: TouchpadInputFilter by lazy {
        val displayMetrics = resources.displayMetrics
        // Takes the largest of the three reported densities; for example, densityDpi 320 with xdpi
        // 301.2 and ydpi 302.5 gives 320.
        val density = maxOf(displayMetrics.densityDpi.toFloat(), displayMetrics.xdpi, displayMetrics.ydpi)
        TouchpadInputFilter(TouchpadInputFilter.scrollSlopPx(density, ViewConfiguration.get(this).scaledTouchSlop))
    }

    /** Keys whose press the browser took, so their follow-up events are swallowed too. See [TakenKeys]. */
    private val takenKeys = TakenKeys()

    /** Routes physical typing to the focused page before the IME sees it. */
    private val keyRouter = PhysicalKeyRouter()

    /** Whether the address bar or the tab search held focus when the last Enter went down, so its
     * release is swallowed. */
    private var swallowEnterKeyUp = false

    /** The key code (Escape or Back) that closed the find bar (0 = none), so its repeats and release
     * are swallowed too. */
    private var findBarCloseKeyCode = 0

    /** Whether we asked the window to go fullscreen ourselves, so we only exit what we entered. */
    private var desktopFullscreenRequested = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Reading the holder here creates or retrieves the ViewModel, so its engine and extension
        // manager are obtained before the UI is composed.
        val engine = holder.engine
        val extensions = holder.extensionManager

        // Only the launch intent of a fresh start: a recreated activity must not replay it. A new
        // intent while already running arrives via onNewIntent instead.
        if (savedInstanceState == null) handleIncomingIntent(intent)

        val uiState = holder.browser.uiState
        val composeView = ComposeView(this)
        // The current settings value is passed as the starting settings next to the settings flow,
        // so the root content begins with them.
        val rootContent = MainActivityRootContent(
            OnCreateSettingsFlow(uiState),
            uiState.value.settings,
            this,
            OnCreateFullscreenFlow(uiState),
            engine,
            extensions,
        )
        composeView.setContent { rootContent() }
        // As the root view and parent of the Compose view, this layout sits in the key dispatch
        // path ahead of the Compose hierarchy.
        val shortcutKeys = ShortcutKeysLayout(this, OnCreateShortcutHandler(this))
        shortcutKeys.addView(composeView)
        setContentView(shortcutKeys)
    }

    // The tab is looked up at swipe time, so a view now showing another tab navigates that tab,
    // and a view missing from the map does nothing.
    internal fun swipeNavigationFor(view: GeckoView, model: BrowserViewModel): SwipeNavigation =
        MainActivitySwipeNavigation(model, this, view)

    /**
     * Opens the Android picker for a page's file prompt, using the multi-document picker when the
     * prompt allows several files.
     */
    internal fun pickFilesFor(picker: PagePrompt.FilePicker) {
        // One picker per prompt: a recomposition asking again must not open a second one.
        if (holder.filePickerPromptId == picker.id) return
        // The id is recorded before launching so the result callback can find the prompt, and
        // since it lives in the holder it survives the activity being recreated while the picker
        // is open.
        holder.filePickerPromptId = picker.id
        // The prompt's MIME types become the document picker's type filter.
        val mimeTypes = picker.mimeTypes.toTypedArray()
        try {
            (if (picker.multiple) pickFilesLauncher else pickOneFileLauncher).launch(mimeTypes)
        } catch (e: ActivityNotFoundException) {
            // No app on the device can pick files: resolve the prompt as dismissed.
            Log.w("MainActivity", "No app can pick files", e)
            // Goes through the normal result path so the stored id is cleared and the page's
            // prompt gets its dismissal.
            onFilesPicked(emptyList())
        }
    }

    /** Android picker result for the currently open file dialog prompt; empty means dismissed. */
    private fun onFilesPicked(uris: List<Uri>) {
        // With no recorded prompt, a stray result is ignored.
        val promptId = holder.filePickerPromptId ?: return
        // Cleared before the lookup, so even if the prompt has since gone away the next picker
        // isn't blocked by the one-picker check.
        holder.filePickerPromptId = null
        val browser = holder.browser
        // If the prompt with this id is gone or isn't a file picker, nothing is reported to the
        // page.
        val picker = browser.uiState.value.pendingPrompts
            .firstOrNull { it.id == promptId } as? PagePrompt.FilePicker ?: return
        if (uris.isEmpty()) {
            picker.onDismiss()
        } else {
            // Each content Uri is handed to the page as its string form.
            picker.onResult(uris.map { it.toString() })
        }
        // The prompt is removed from the pending list only after the page got its result or
        // dismissal.
        browser.resolvePrompt(promptId)
    }

    /** Captures [rect] of the window, copies it to the clipboard as a PNG and returns a thumbnail of it. */
    internal suspend fun captureScreen(rect: PxRect): ScreenshotResult {
        val settings = holder.browser.uiState.value.settings
        // With direct page rendering the page contents are gathered as separate layers from the
        // pane views; otherwise the window capture alone is used.
        val pageLayers = if (settings.pageRendering == PageRendering.DIRECT) {
            // Copies the keys first, since a weak map can drop entries while it is being walked.
            paneViewTabs.keys.toList().mapNotNull { it.asPageLayer() }
        } else {
            emptyList()
        }
        // Theme colour used as the backdrop behind the captured layers.
        val backdrop = remColorScheme(settings.useDarkTheme, settings.accent).surfaceContainerLowest.toArgb()
        // An 80 dp thumbnail height in pixels; at density 2.0 that is 160 px.
        val thumbnailHeight = (80 * resources.displayMetrics.density).roundToInt()
        // The caller's job is handed to the clipboard copy, which can check through it whether the
        // capture is still wanted.
        val job = coroutineContext.job
        var captured: Bitmap? = null
        // A reference cell lets the encoder hand back the thumbnail it made, and the finally block
        // can free it even when encoding throws.
        val thumbnail = Ref.ObjectRef<Bitmap?>()
        var copied = false
        try {
            val bitmap = WindowScreenshot(window).capture(rect, pageLayers, backdrop)
            captured = bitmap
            // PNG encoding runs on the Default dispatcher, off the main thread.
            val png = withContext(Dispatchers.Default) {
                encodeCapturePng(thumbnail, this@MainActivity, bitmap, thumbnailHeight)
            }
            // Suspends until the clipboard callback resumes it with whether the copy worked.
            copied = suspendCancellableCoroutine { continuation ->
                holder.screenshotClipboard.copyScreenshot(png, CaptureScreenJobActive(job), CaptureScreenResume(continuation))
            }
            // Copied to a local because the ref's element can't be smart-cast.
            val shown = thumbnail.element
            // Reported as copied only when both the clipboard copy and the thumbnail succeeded.
            return if (copied && shown != null) {
                ScreenshotResult.Copied(shown.asImageBitmap(), bitmap.width, bitmap.height)
            } else {
                ScreenshotResult.Failed
            }
        } catch (e: CancellationException) {
            // Rethrown ahead of the generic Exception catch, so cancellation propagates instead of
            // being reported as a failed screenshot.
            throw e
        } catch (e: OutOfMemoryError) {
            Log.w("MainActivity", "Not enough memory for a screenshot", e)
            return ScreenshotResult.Failed
        } catch (e: Exception) {
            Log.w("MainActivity", "Couldn't take a screenshot", e)
            return ScreenshotResult.Failed
        } finally {
            // The full-size capture is freed in every case; it is only set once the capture
            // returned.
            captured?.recycle()
            // A copied screenshot's thumbnail is still shown, so only a failed one is freed here.
            if (!copied) thumbnail.element?.recycle()
        }
    }

    /**
     * Puts a desktop-style window into fullscreen and back again; on platforms older than this API
     * level it does nothing.
     */
    internal fun requestDesktopFullscreen(fullscreen: Boolean) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) return
        if (fullscreen) {
            // Only a multi-window (for example freeform) window has a fullscreen to enter.
            if (!isInMultiWindowMode) return
            // Set before the request, so a later exit is still attempted even if entering failed.
            desktopFullscreenRequested = true
            runCatching { requestFullscreenMode(Activity.FULLSCREEN_MODE_REQUEST_ENTER, null) }
                .onFailure { Log.w("MainActivity", "Couldn't make the window fullscreen", it) }
        } else if (desktopFullscreenRequested) {
            desktopFullscreenRequested = false
            runCatching { requestFullscreenMode(Activity.FULLSCREEN_MODE_REQUEST_EXIT, null) }
                .onFailure { Log.w("MainActivity", "Couldn't restore the window", it) }
        }
    }

    override fun onStart() {
        super.onStart()
        // Visibility is reported on start and stop, so the browser sees the window as shown only
        // between them.
        holder.browser.setWindowShown(true)
        // Attaches the same stable function value that onStop detaches.
        holder.androidPermissions.attach(launchAndroidPermissions)
    }

    override fun onStop() {
        super.onStop()
        holder.browser.setWindowShown(false)
        holder.androidPermissions.detach(launchAndroidPermissions)
    }

    override fun onResume() {
        super.onResume()
        holder.updates.onResumed()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes getIntent return the newest intent rather than the launch one.
        setIntent(intent)
        handleIncomingIntent(intent)
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Starts as handled, so an event the touchpad filter consumes without passing it on counts
        // as handled.
        var handled = true
        touchpad.filter(event) { handled = super.dispatchTouchEvent(it) }
        return handled
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        // Starts as unhandled, so a generic motion event that is filtered out is reported as not
        // handled.
        var handled = false
        TouchpadInputFilter.filterGeneric(event) { handled = super.dispatchGenericMotionEvent(it) }
        return handled
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // The order matters: follow-ups of keys already taken come first, then screen-capture
        // selection, Enter releases, the find bar, and only then shortcuts.
        forgetMissedEnterRelease(event)
        if (takenKeys.takesFollowUp(event.action, event.keyCode, event.repeatCount)) return true
        if (interceptKeyForScreenCapture(event)) return true
        if (event.keyCode == KeyEvent.KEYCODE_ENTER || event.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            // On a fresh Enter press, records whether the address bar or tab search had focus; the
            // release is then swallowed so it doesn't reach the view focused by that time.
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                swallowEnterKeyUp = holder.browser.uiState.value.isAddressBarFocused || chrome.isTabSearchFocused
            } else if (event.action == KeyEvent.ACTION_UP && (swallowEnterKeyUp || chrome.swallowNextEnterUp)) {
                swallowEnterKeyUp = false
                chrome.swallowNextEnterUp = false
                return true
            }
        }
        if (interceptEscapeForFindBar(event)) return true
        // Shortcuts fire only on key down; taking the key code makes its repeats and release be
        // swallowed by takenKeys.
        if (event.action == KeyEvent.ACTION_DOWN) {
            val shortcut = resolveShortcut(event)
            if (shortcut != null) {
                takenKeys.take(event.keyCode)
                performShortcut(shortcut)
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    private fun interceptEscapeForFindBar(event: KeyEvent): Boolean {
        if (event.keyCode != KeyEvent.KEYCODE_ESCAPE && event.keyCode != KeyEvent.KEYCODE_BACK) return false
        // Follow-ups of the key that closed the find bar: its release clears the record and is
        // swallowed, repeats are swallowed, and a fresh press clears the record and is checked
        // again below.
        if (event.keyCode == findBarCloseKeyCode) {
            if (event.action == KeyEvent.ACTION_UP) {
                findBarCloseKeyCode = 0
                return true
            }
            if (event.repeatCount > 0) return true
            findBarCloseKeyCode = 0
        }
        if (event.action != KeyEvent.ACTION_DOWN) return false
        val state = holder.browser.uiState.value
        val device = event.device
        // The decision depends on whether the find bar is open, whether modifiers are held, the
        // repeat count, terminal focus, whether the key comes from a real hardware keyboard, and
        // whether focus is in the address bar, tab search, tab switcher or a fullscreen tab.
        if (!KeyboardShortcuts.escapeClosesFindBar(
                event.keyCode,
                holder.browser.findInPage.value != null,
                event.hasNoModifiers(),
                event.repeatCount,
                currentFocus is TerminalScreenView,
                device != null && !device.isVirtual && event.isFromSource(InputDevice.SOURCE_KEYBOARD),
                state.isAddressBarFocused || chrome.isTabSearchFocused || chrome.showTabSwitcher ||
                    state.fullscreenTabId != null,
            )
        ) {
            return false
        }
        // Recorded so the key's repeats and release don't reach the content that gets focus next.
        findBarCloseKeyCode = event.keyCode
        holder.browser.closeFindInPage()
        chrome.focusContent()
        return true
    }

    private fun interceptKeyForScreenCapture(event: KeyEvent): Boolean {
        val screenCapture = chrome.screenCapture
        // Acts only while a capture region is being selected, and only on key down; releases of
        // keys taken here are swallowed through takenKeys.
        if (!screenCapture.isSelecting || event.action != KeyEvent.ACTION_DOWN) return false
        val device = event.device
        val key = KeyboardShortcuts.screenCaptureKey(
            event.keyCode,
            event.isSystem,
            device != null && !device.isVirtual && event.isFromSource(InputDevice.SOURCE_KEYBOARD),
        )
        // Only a key the classifier marks PASS continues through normal dispatch.
        if (key == ScreenCaptureKey.PASS) return false
        // Repeats of a key already acted on are consumed without acting again.
        if (event.repeatCount > 0) return true
        takenKeys.take(event.keyCode)
        // Keys that are neither CANCEL nor CAPTURE_FOCUSED are still consumed while selecting.
        when (key) {
            ScreenCaptureKey.CANCEL -> screenCapture.cancel()
            ScreenCaptureKey.CAPTURE_FOCUSED -> screenCapture.requestFocusedCapture()
            else -> {}
        }
        return true
    }

    /** Browser keys that must be handled before the IME or the focused view gets them. */
    internal fun interceptShortcutBeforeIme(event: KeyEvent): Boolean {
        forgetMissedEnterRelease(event)
        if (takenKeys.takesFollowUp(event.action, event.keyCode, event.repeatCount)) return true
        if (interceptKeyForScreenCapture(event)) return true
        if (interceptEscapeForFindBar(event)) return true
        if (interceptTypingBeforeIme(event)) return true
        if (event.action != KeyEvent.ACTION_DOWN) return false
        val shortcut = resolveShortcut(event) ?: return false
        takenKeys.take(event.keyCode)
        performShortcut(shortcut)
        return true
    }

    /** A fresh Enter press means any release still waiting to be swallowed was missed. */
    private fun forgetMissedEnterRelease(event: KeyEvent) {
        // Only a fresh press counts; auto-repeats of a held Enter keep the pending swallow.
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0 && PhysicalTyping.isEnter(event.keyCode)) {
            chrome.swallowNextEnterUp = false
        }
    }

    /**
     * When the router calls back, both pending Enter-release flags are cleared together and
     * whether either was set is returned to it.
     */
    private fun interceptTypingBeforeIme(event: KeyEvent): Boolean =
        keyRouter.route(event, currentFocus as? PaneGeckoView) {
            val swallow = swallowEnterKeyUp || chrome.swallowNextEnterUp
            swallowEnterKeyUp = false
            chrome.swallowNextEnterUp = false
            swallow
        }

    /**
     * Passes the modifiers, the repeat count and whether a terminal has focus, so the resolver can
     * hold back shortcuts in a terminal.
     */
    private fun resolveShortcut(event: KeyEvent): BrowserShortcut? =
        KeyboardShortcuts.resolve(
            event.keyCode,
            event.isCtrlPressed,
            event.isShiftPressed,
            event.isAltPressed,
            event.isMetaPressed,
            event.repeatCount,
            currentFocus is TerminalScreenView,
        )

    private fun performShortcut(shortcut: BrowserShortcut) {
        val browser = holder.browser
        // Several branches close the tab switcher before opening a page such as settings, a
        // terminal, find or print.
        when (shortcut) {
            BrowserShortcut.NEW_TAB -> {
                browser.openNewTab()
                chrome.focusAddressBar()
            }
            BrowserShortcut.NEW_TERMINAL -> {
                chrome.showTabSwitcher = false
                browser.openTerminal()
            }
            BrowserShortcut.CLOSE_TAB -> {
                // Does nothing when there is no active tab.
                browser.uiState.value.activeTabId?.let { browser.closeTab(it) }
            }
            BrowserShortcut.FOCUS_ADDRESS_BAR -> chrome.focusAddressBar()
            BrowserShortcut.RELOAD -> browser.reloadOrStop()
            BrowserShortcut.BACK -> browser.goBack()
            BrowserShortcut.FORWARD -> browser.goForward()
            BrowserShortcut.NEXT_TAB -> browser.selectAdjacentTab(1)
            BrowserShortcut.PREVIOUS_TAB -> browser.selectAdjacentTab(-1)
            BrowserShortcut.TOGGLE_BOOKMARK -> browser.toggleBookmarkForActiveTab()
            BrowserShortcut.COMMAND_PALETTE -> chrome.showCommandPalette = true
            BrowserShortcut.GO_TO_ADDRESS -> chrome.toggleGoToAddress()
            BrowserShortcut.OPEN_SETTINGS -> {
                chrome.showTabSwitcher = false
                browser.openSettings()
            }
            BrowserShortcut.OPEN_DOWNLOADS -> {
                chrome.showTabSwitcher = false
                browser.openSettings(SettingsSection.DOWNLOADS)
            }
            BrowserShortcut.OPEN_HISTORY -> {
                chrome.showTabSwitcher = false
                browser.openSettings(SettingsSection.HISTORY)
            }
            // Toggles between a single pane and splitting the current tab, which is the same call
            // LAYOUT_SIDE_BY_SIDE makes.
            BrowserShortcut.TOGGLE_SPLIT_VIEW -> {
                if (browser.uiState.value.isSplit) {
                    browser.setLayoutMode(LayoutMode.SINGLE_1X1)
                } else {
                    browser.splitCurrentTab(true)
                }
            }
            BrowserShortcut.LAYOUT_SINGLE -> browser.setLayoutMode(LayoutMode.SINGLE_1X1)
            BrowserShortcut.LAYOUT_SIDE_BY_SIDE -> browser.splitCurrentTab(true)
            BrowserShortcut.LAYOUT_STACKED -> browser.setLayoutMode(LayoutMode.SPLIT_2X1)
            BrowserShortcut.LAYOUT_GRID -> browser.setLayoutMode(LayoutMode.GRID_2X2)
            BrowserShortcut.LAYOUT_ONE_AND_TWO -> browser.setLayoutMode(LayoutMode.SPLIT_1_2)
            BrowserShortcut.FIND_IN_PAGE -> {
                chrome.showTabSwitcher = false
                browser.openFindInPage()
            }
            BrowserShortcut.PRINT -> {
                chrome.showTabSwitcher = false
                browser.printPage()
            }
            BrowserShortcut.SCREENSHOT -> chrome.screenCapture.start()
            BrowserShortcut.FIND_NEXT -> {
                // With the find bar closed, both find-next and find-previous open it instead of
                // searching.
                if (browser.findInPage.value == null) browser.openFindInPage() else browser.findNext()
            }
            BrowserShortcut.FIND_PREVIOUS -> {
                if (browser.findInPage.value == null) browser.openFindInPage() else browser.findPrevious()
            }
        }
    }

    /** Scales [bitmap] down to at most [maxHeight] tall and four times that wide, never up. */
    internal fun thumbnailOf(bitmap: Bitmap, maxHeight: Int): Bitmap {
        val limit = maxHeight.toFloat()
        // The smaller ratio wins and is capped at 1. For example, 2000x1000 with maxHeight 160
        // gives min(0.16, 0.32) = 0.16, so 320x160; 4000x500 gives 0.16, so 640x80.
        val scale = minOf(1f, minOf(limit / bitmap.height, limit * 4f / bitmap.width))
        return Bitmap.createScaledBitmap(
            bitmap,
            (bitmap.width * scale).roundToInt().coerceAtLeast(1),
            (bitmap.height * scale).roundToInt().coerceAtLeast(1),
            true,
        )
    }

    /**
     * Returns false when the item has no content URI, no app can view it, or viewing is refused.
     */
    internal fun openDownloadedFile(item: DownloadItem): Boolean {
        val uri = item.contentUri?.let(Uri::parse) ?: return false
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, AndroidDownloadStorage.mimeTypeFor(item.fileName, item.mimeType))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return try {
            startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            // No viewer for the type is an expected outcome, reported to the caller as false
            // without logging.
            false
        } catch (e: SecurityException) {
            Log.w("MainActivity", "Not allowed to open the downloaded file", e)
            false
        }
    }

    internal fun openDownloadsFolder() {
        try {
            // Asks for the system's view of downloaded files.
            startActivity(Intent("android.intent.action.VIEW_DOWNLOADS"))
        } catch (e: ActivityNotFoundException) {
            // Without such an app the user gets a message through the downloads state instead of a
            // crash.
            holder.downloads.reportMessage("This device has no app for browsing downloaded files.")
        }
    }

    /** Opens web links sent by other apps, and the page behind a tapped site notification. */
    private fun handleIncomingIntent(intent: Intent?) {
        if (intent == null) return
        // Notification taps are recognised by their action and checked before VIEW intents.
        if (intent.action == "com.evratra.rembrowse.action.OPEN_SITE_NOTIFICATION") {
            openSiteNotification(intent)
            return
        }
        if (intent.action != Intent.ACTION_VIEW) return
        // Trimmed, with a missing data URI treated as empty, which is then ignored silently.
        val url = intent.dataString?.trim().orEmpty()
        // Only web URLs open a tab; the warning below leaves the rejected URL itself out of the
        // log.
        if (UrlResolver.isWebUrl(url)) {
            holder.browser.openNewTab(url)
        } else if (url.isNotEmpty()) {
            Log.w("MainActivity", "Ignored VIEW intent with a non-web URL scheme")
        }
    }

    private fun openSiteNotification(intent: Intent) {
        val notification = GeckoSiteNotifications.takeNotificationOf(intent)
        // When no notification object comes back for the intent, the site is still read from the
        // intent itself.
        val source = notification?.source ?: GeckoSiteNotifications.sourceOf(intent)
        chrome.showTabSwitcher = false
        // Brings up a tab for the notification's site when a source is known.
        if (source != null) holder.browser.showTabForSite(source)
        if (notification != null) {
            // A failure passing the click on is logged rather than allowed to break the intent
            // handling.
            runCatching { notification.click() }
                .onFailure { Log.w("MainActivity", "Couldn't pass a notification's click to its page", it) }
        }
    }
}
