package com.evratra.rembrowse.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.evratra.rembrowse.engine.SwipeDirection
import com.evratra.rembrowse.engine.SwipeFeedback

/**
 * Compose-observable holder for the edge-swipe feedback. [update] and [end] write into snapshot state, so the
 * indicator recomposes as the gesture moves. This class is the engine's [SwipeFeedback] sink.
 */
class SwipeIndicatorState : SwipeFeedback {
    /** The edge of the latest swipe, or null before the first one. */
    var direction: SwipeDirection? by mutableStateOf(null)
        /**
         * Written only through update and end, so the engine is the single source of these values.
         */
        private set

    /** Swipe progress as last reported by the engine. */
    var progress: Float by mutableFloatStateOf(0f)
        private set

    /** Whether the engine reported the swipe as armed; cleared when a swipe ends without navigating. */
    var armed: Boolean by mutableStateOf(false)
        private set

    /** A swipe is currently in progress. */
    var active: Boolean by mutableStateOf(false)
        private set

    /** Whether the last swipe ended by navigating; reset on the next [update]. */
    var navigated: Boolean by mutableStateOf(false)
        private set

    override fun update(
        direction: SwipeDirection,
        progress: Float,
        armed: Boolean,
    ) {
        this.direction = direction
        this.progress = progress
        this.armed = armed
        // A new swipe clears the previous swipe's result.
        navigated = false
        active = true
    }

    override fun end(navigated: Boolean) {
        this.navigated = navigated
        // After a navigating swipe, armed keeps its last value, so the indicator can still show
        // the armed state.
        if (!navigated) armed = false
        // Direction and progress keep their last values after the swipe ends.
        active = false
    }
}
