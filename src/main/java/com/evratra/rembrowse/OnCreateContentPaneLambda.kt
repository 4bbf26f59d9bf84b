/*
 * Turns an eight-argument builder into a one-argument function of Context. The first seven values
 * are fixed when the object is constructed, and the Context given to invoke is added as the last
 * argument. Each call therefore builds against the same activity, tab, engine, index and view
 * holder.
 */
package com.evratra.rembrowse

import android.content.Context
import com.evratra.rembrowse.engine.GeckoBrowserEngine
import com.evratra.rembrowse.model.BrowserTab
import com.evratra.rembrowse.model.PageRendering
import com.evratra.rembrowse.ui.components.SwipeIndicatorState
import org.mozilla.geckoview.GeckoView

/** Binds the captured pane state and forwards the factory context to the pane builder. */
private class OnCreateContentPaneLambda(
    private val activity: MainActivity,
    private val swipeIndicatorState: SwipeIndicatorState,
    private val rendering: PageRendering,
    private val index: Int,
    private val geckoViewHolder: Array<GeckoView?>,
    private val tab: BrowserTab,
    private val engine: GeckoBrowserEngine,
    private val build: (
        MainActivity,
        SwipeIndicatorState,
        PageRendering,
        Int,
        Array<GeckoView?>,
        BrowserTab,
        GeckoBrowserEngine,
        Context,
    ) -> Any?,
) : (Context) -> Any? {
    /**
     * Each invoke calls build again with the stored fields in declaration order and returns its
     * result unchanged, even when that result is null.
     */
    override fun invoke(context: Context): Any? =
        build(activity, swipeIndicatorState, rendering, index, geckoViewHolder, tab, engine, context)
}
