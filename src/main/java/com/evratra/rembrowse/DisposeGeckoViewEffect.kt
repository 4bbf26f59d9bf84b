package com.evratra.rembrowse

import androidx.compose.runtime.DisposableEffectResult
import com.evratra.rembrowse.engine.GeckoBrowserEngine
import org.mozilla.geckoview.GeckoView

internal class DisposeGeckoViewEffect(
    private val geckoViewHolder: Array<GeckoView?>,
    private val activity: MainActivity,
    private val engine: GeckoBrowserEngine,
) : DisposableEffectResult {

    override fun dispose() {
        // Slot 0 holds the pane's view; if it was never set, disposing does nothing at all.
        geckoViewHolder[0]?.let { view ->
            // Drop the pane's tab mapping before detaching the view from the engine.
            activity.paneViewTabs.remove(view)
            engine.detachView(view)
        }
    }
}
