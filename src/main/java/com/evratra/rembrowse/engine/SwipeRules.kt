package com.evratra.rembrowse.engine

import android.os.Build
import android.view.MotionEvent

/**
 * The pure decisions behind the back/forward swipe gestures, answered from scalars
 * and single events.
 */
object SwipeRules {

    /**
     * The direction a committed horizontal drag triggers: a positive drag goes back.
     */
    fun directionOf(dragX: Float): SwipeDirection =
        if (dragX > 0) SwipeDirection.BACK else SwipeDirection.FORWARD

    /**
     * Whether a horizontal drag in [direction] is left to the swipe.
     *
     * A page that can still scroll that way keeps the drag. Otherwise the swipe gets
     * it only when the page's handled state is one of the first three values and its
     * overscroll flag is set.
     */
    fun pageLeavesSwipe(scroll: PageScroll, direction: SwipeDirection): Boolean {
        // The bit of PageScroll.scrollable for the way the drag goes.
        val scrollable = when (direction) {
            SwipeDirection.BACK -> 8
            SwipeDirection.FORWARD -> 2
        }
        // A page that can still scroll in the drag's direction always keeps the drag, whatever its
        // other state.
        if (scroll.scrollable and scrollable != 0) return false

        val handled = scroll.handled
        // Any handled value outside 0 to 2 keeps the drag with the page.
        val atTheEdge = handled == 0 ||
            handled == 1 ||
            handled == 2

        // Both conditions must hold: handled in range and bit 1 of overscroll set.
        return atTheEdge && scroll.overscroll and 1 != 0
    }

    /**
     * Whether a touchpad gesture beginning at [down] is a scroll start: a touchpad finger,
     * no button pressed, a single pointer, and not a pinch.
     */
    fun isTwoFingerScrollStart(down: MotionEvent): Boolean =
        TouchpadInputFilter.isTouchpadFinger(down) &&
            down.buttonState == 0 &&
            down.pointerCount == 1 &&
            // A touchpad pinch is not a scroll.
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
                down.classification != MotionEvent.CLASSIFICATION_PINCH)
}
