package com.evratra.rembrowse.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.min

/**
 * Delays a button's enabled state ([armed]) until it has been shown and drawn for 500 ms
 * without its layout moving beyond [slackPx].
 *
 * A layout that moves after [armed] has latched forces another wait.
 */
internal class ActionGuard(
    private val scope: CoroutineScope,
    private val reduceMotion: Boolean,
    private val slackPx: Float,
) {
    var armed by mutableStateOf(false)
        private set

    /** Starts dim, rises to 0.7 during the hold and to full once armed. See [displayAlpha]. */
    private val alpha = Animatable(0.38f)

    /** What the button should render: [alpha], capped at 0.7 while not [armed]. */
    val displayAlpha get() = if (armed) alpha.value else min(alpha.value, 0.7f)

    private var wait: Job? = null
    private var appeared = false
    private var drawn = false

    private var coordinates: LayoutCoordinates? = null

    /** Window bounds at hold start; a rect moved beyond [slackPx] from it restarts the hold. */
    private var waitStartedAt: Rect? = null

    private fun bounds(): Rect? = coordinates?.takeIf { it.isAttached }?.boundsInWindow()

    /** Composition exists. Starts the hold if the content has already drawn. */
    fun onAppeared() {
        appeared = true
        if (drawn && waitStartedAt == null) restart()
    }

    /** Some pass of this composition has drawn. Starts the hold if it has appeared and none is
     *  running yet, otherwise re-checks the position. */
    fun onDrawn() {
        drawn = true
        // A draw before appearance only records drawn, and no hold exists yet to compare against.
        if (appeared && waitStartedAt == null) restart() else checkPosition()
    }

    /** Records the latest placement and re-checks it for movement. */
    fun onPlaced(layoutCoordinates: LayoutCoordinates) {
        coordinates = layoutCoordinates
        checkPosition()
    }

    fun checkPosition() {
        val started = waitStartedAt ?: return
        val now = bounds() ?: return
        // Movement within the slack keeps the running hold, so small layout jitter does not delay
        // arming.
        if (movedBeyond(started, now, slackPx)) restart()
    }

    /** Whether a touch may act now. The position is re-checked first, so a move restarts the hold. */
    fun takesInput(): Boolean {
        checkPosition()
        return armed
    }

    private fun restart() {
        waitStartedAt = bounds() ?: Rect.Zero // unplaced reads as movement, never as a hold
        armed = false
        // Cancelling the older job stops a stale delay from latching armed after the rect moved.
        wait?.cancel()
        wait = scope.launch {
            // Each restart drops the button back to dim, even from full alpha.
            alpha.snapTo(0.38f)
            // Fades up during the hold; skipped under reduced motion.
            if (!reduceMotion) {
                launch { alpha.animateTo(0.7f, tween(500, easing = LinearEasing)) }
            }
            // Arming waits on this delay, not on the fade, so it takes 500 ms even under reduced
            // motion.
            delay(500L)
            armed = true
            // Under reduced motion alpha stays at 0.38 for the hold, then jumps to 1.
            if (!reduceMotion) alpha.animateTo(1f, tween(100)) else alpha.snapTo(1f)
        }
    }
}
