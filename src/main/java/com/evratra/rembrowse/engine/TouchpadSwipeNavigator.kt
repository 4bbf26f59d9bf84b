package com.evratra.rembrowse.engine

import android.view.MotionEvent
import kotlin.math.abs

/**
 * Turns a sideways two-finger touchpad scroll into back/forward navigation once the page has
 * nothing left to scroll that way (see [SwipeRules]). Everything else goes on to the page.
 *
 * @param density display density, for the distance a swipe must travel to navigate.
 * @param touchSlop travel before a gesture counts as sideways or not.
 * @param sendDown sends a gesture's pointer-down to the page and reports how the page took it.
 * @param feedback shows the swipe's progress.
 * @param onArmed called once when a swipe has travelled far enough to navigate.
 * @param naturalScrolling whether the touchpad scrolls content the way the fingers move.
 */
class TouchpadSwipeNavigator(
    private val density: Float,
    private val touchSlop: Int,
    private val sendDown: (MotionEvent, (PageScroll) -> Unit) -> Unit,
    private val feedback: SwipeFeedback?,
    private val onArmed: () -> Unit,
    private val naturalScrolling: () -> Boolean,
) {
    /** What a swipe navigates; until one is set, swipes are off. */
    var navigation: SwipeNavigation = NoNavigation

    private var tracking = false
    private var downX = 0f
    private var downY = 0f
    /** How the page took the gesture's pointer-down; null until Gecko answers. */
    private var pageScroll: PageScroll? = null
    /** The direction the fingers go, once the gesture turned out to be a swipe. */
    private var swipe: SwipeDirection? = null
    private var armed = false

    /** Ends a swipe in progress without navigating. */
    fun cancel() {
        if (swipe != null) feedback?.end(false)
        reset()
    }

    /** Takes [event] for a swipe, or passes it to [forward] for the page. */
    fun handle(event: MotionEvent, forward: (MotionEvent) -> Unit) {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                reset()
                if (navigation.enabled && SwipeRules.isTwoFingerScrollStart(event)) {
                    tracking = true
                    downX = event.x
                    downY = event.y
                    sendDown(event) { pageScroll = it }
                } else {
                    forward(event)
                }
                return
            }
            MotionEvent.ACTION_MOVE -> if (tracking) {
                // Until the page has answered the pointer-down, the gesture stays undecided: held
                // here, neither the swipe's nor the page's.
                val scroll = pageScroll ?: return
                val dx = event.x - downX
                val direction = swipe ?: sideways(dx, event.y - downY, scroll) ?: return forward(event)
                swipe = direction
                val progress = (abs(dx) / (SWIPE_DISTANCE_DP * density)).coerceAtMost(1f)
                if (progress >= 1f && !armed) onArmed()
                armed = progress >= 1f
                feedback?.update(navigationDirection(direction), progress, armed)
                return
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val direction = swipe
                if (direction != null) {
                    val navigate = armed && event.actionMasked == MotionEvent.ACTION_UP
                    if (navigate) navigation.go(navigationDirection(direction))
                    feedback?.end(navigate)
                    reset()
                    return
                }
                reset()
            }
        }
        forward(event)
    }

    /**
     * The swipe a move of ([dx], [dy]) starts, given how the page took the pointer-down ([scroll]),
     * or null while it is not one; a gesture that goes past the slop any other way stays with the page.
     */
    private fun sideways(dx: Float, dy: Float, scroll: PageScroll): SwipeDirection? {
        if (abs(dx) <= touchSlop && abs(dy) <= touchSlop) return null
        val direction = SwipeRules.directionOf(if (naturalScrolling()) dx else -dx)
        if (abs(dx) > abs(dy) && SwipeRules.pageLeavesSwipe(scroll, direction) &&
            navigation.canGo(navigationDirection(direction))
        ) return direction
        tracking = false
        return null
    }

    private fun navigationDirection(direction: SwipeDirection): SwipeDirection =
        if (!navigation.reverseDirection) direction
        else if (direction == SwipeDirection.BACK) SwipeDirection.FORWARD else SwipeDirection.BACK

    private fun reset() {
        tracking = false
        pageScroll = null
        swipe = null
        armed = false
    }

    private object NoNavigation : SwipeNavigation {
        override val enabled = false
        override val reverseDirection = false
        override fun canGo(direction: SwipeDirection) = false
        override fun go(direction: SwipeDirection) = Unit
    }

    private companion object {
        /** How far the fingers travel sideways for a swipe to navigate. */
        const val SWIPE_DISTANCE_DP = 120f
    }
}
