package com.evratra.rembrowse.engine

interface SwipeFeedback {
    fun end(navigated: Boolean)

    /**
     * Called as the swipe moves; end follows once with whether it navigated.
     */
    fun update(direction: SwipeDirection, progress: Float, armed: Boolean)
}
