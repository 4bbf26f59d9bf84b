package com.evratra.rembrowse

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.evratra.rembrowse.engine.GeckoBrowserEngine
import com.evratra.rembrowse.engine.PaneGeckoView
import com.evratra.rembrowse.engine.usePageRendering
import com.evratra.rembrowse.model.BrowserSettings
import com.evratra.rembrowse.model.BrowserTab
import com.evratra.rembrowse.ui.components.SwipeIndicatorState
import com.evratra.rembrowse.ui.components.SwipeNavigationIndicator
import org.mozilla.geckoview.GeckoView

/**
 * One open tab's surface: a full-size [PaneGeckoView] with the edge-swipe
 * navigation indicator laid over it.
 */
internal class PageTabContent(
    private val activity: MainActivity,
    private val engine: GeckoBrowserEngine,
    private val settingsState: State<BrowserSettings>,
    private val pageBackground: Int,
) {
    @Composable
    operator fun invoke(
        tab: BrowserTab,
        modifier: Modifier,
    ) {
        val pageRendering = settingsState.value.pageRendering
        // A change of rendering mode rebuilds the pane from scratch.
        key(pageRendering) {
            // Holds the pane's view so the dispose effect can reach it.
            val views = remember { arrayOfNulls<GeckoView>(1) }
            // Remembered inside key(), so the indicator state resets along with the pane. The view
            // drives it and the indicator below draws it.
            val swipeState = remember { SwipeIndicatorState() }

            // Keyed on Unit inside key(), so this runs once per rendering mode. A mode change
            // disposes it and detaches the old view from the engine.
            DisposableEffect(Unit) { DisposeGeckoViewEffect(views, activity, engine) }

            Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
                // update runs again on each recomposition, so a different tab id is registered and
                // attached to the same view. views[0] keeps the latest view for the dispose step.
                AndroidView(
                    factory = { ctx ->
                        val view = PaneGeckoView(
                            ctx,
                            ChromePointerClaimedProbe(activity.chromePointerIcon),
                            swipeState,
                        )
                        view.usePageRendering(pageRendering)
                        view.coverUntilFirstPaint(pageBackground)
                        views[0] = view
                        activity.paneViewTabs[view] = tab.id
                        view.swipeNavigation = activity.swipeNavigationFor(view, activity.holder.browser)
                        engine.attachSessionToView(tab.id, view)
                        view
                    },
                    modifier = Modifier.fillMaxSize(),
                    update = { view ->
                        views[0] = view
                        activity.paneViewTabs[view] = tab.id
                        engine.attachSessionToView(tab.id, view)
                    },
                )
                // Declared after the AndroidView so it draws on top. matchParentSize covers the
                // pane without changing the Box's measured size.
                SwipeNavigationIndicator(
                    state = swipeState,
                    modifier = Modifier.matchParentSize(),
                )
            }
        }
    }
}
