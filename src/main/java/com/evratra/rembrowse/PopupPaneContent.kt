package com.evratra.rembrowse

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.evratra.rembrowse.engine.GeckoExtensionManager
import com.evratra.rembrowse.engine.PaneGeckoView
import com.evratra.rembrowse.engine.usePageRendering
import com.evratra.rembrowse.model.BrowserSettings
import com.evratra.rembrowse.model.PageRendering
import org.mozilla.geckoview.GeckoView

/**
 * Pane showing the extension manager's popup session, if one is open.
 */
internal class PopupPaneContent(
    private val settingsState: State<BrowserSettings>,
    private val pageBackground: Int,
    private val extensionManager: GeckoExtensionManager,
) {
    @Composable
    operator fun invoke(modifier: Modifier) {
        val views = remember { arrayOfNulls<GeckoView>(1) }

        DisposableEffect(Unit) {
            // Releases whatever session the view holds at disposal, including one swapped in by
            // update.
            onDispose { views[0]?.releaseSession() }
        }

        // There is no key on the rendering mode. The setting is read once in factory, so a later
        // change only applies when this pane is composed anew.
        AndroidView(
            modifier = modifier,
            factory = { ctx ->
                val view = PaneGeckoView(ctx)
                // Popups keep legacy rendering only when it is selected; anything else uses standard.
                val pageRendering = settingsState.value.pageRendering
                view.usePageRendering(
                    if (pageRendering != PageRendering.LEGACY) PageRendering.STANDARD else PageRendering.LEGACY
                )
                view.coverUntilFirstPaint(pageBackground)
                views[0] = view
                // Bind the popup session right away if one is open.
                extensionManager.popupGeckoSession?.let(view::setSession)
                view
            },
            update = { view ->
                // Swap in the current popup session if the view shows another one.
                extensionManager.popupGeckoSession?.let { session ->
                    if (view.session !== session) {
                        // The old session is detached before the new one is set. A null popup
                        // session leaves the current one in place, and the same session (compared
                        // by reference) is not rebound.
                        view.releaseSession()
                        view.setSession(session)
                    }
                }
            },
        )
    }
}
