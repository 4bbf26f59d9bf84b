package com.evratra.rembrowse.engine

import android.view.InputDevice
import android.view.MotionEvent
import kotlin.math.hypot
import kotlin.math.max

/**
 * Rewrites laptop touchpad input before it reaches GeckoView.
 *
 * - A touchpad finger with a button pressed is forwarded as mouse pointers for the
 *   whole gesture.
 * - A single touchpad finger with no button pressed has its pointer-down held until it
 *   moves past [scrollSlopPx] or another pointer goes down or up; the held down and the
 *   event are then forwarded, and the rest of the gesture untouched. If the finger lifts
 *   first, nothing is forwarded.
 * - Everything else is forwarded untouched.
 *
 * The hold is keyed on [MotionEvent.findPointerIndex] of the held pointer's id, falling
 * back to index 0 when that pointer is gone.
 *
 * [filterGeneric] forwards a touchpad finger's hover as mouse motion.
 */
class TouchpadInputFilter(private val scrollSlopPx: Float) {

    /** The pointer-down withheld until the touchpad gesture turns out to be a scroll. */
    private var heldDown: MotionEvent? = null
    /**
     * Until the first ACTION_DOWN, events pass through untouched.
     */
    private var stream: Stream = Stream.AS_IS

    fun filter(event: MotionEvent, forward: (MotionEvent) -> Unit) {
        // A new gesture resets regardless of state: if the previous one lost its terminal event,
        // the stale stream must not govern this one.
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            dropHeldDown()
            stream = streamFor(event)
            when (stream) {
                Stream.AS_IS -> forward(event)
                Stream.CLICK -> forwardAsMouse(event, forward)
                // The held down is a copy owned by this filter, since the caller may reuse event.
                // dropHeldDown recycles it.
                Stream.SCROLL_HELD -> heldDown = MotionEvent.obtain(event)
                Stream.SCROLL_MOVING -> forward(event)
            }
            return
        }

        when (stream) {
            Stream.AS_IS -> forward(event)
            Stream.CLICK -> forwardAsMouse(event, forward)
            Stream.SCROLL_HELD -> filterHeldScroll(event, forward)
            Stream.SCROLL_MOVING -> forward(event)
        }

        // The terminal event has already been forwarded, or swallowed while held, before the state
        // resets. An ACTION_UP during SCROLL_HELD forwards nothing; its held down is just dropped
        // here.
        when (event.actionMasked) {
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dropHeldDown()
                stream = Stream.AS_IS
            }
        }
    }

    private fun filterHeldScroll(event: MotionEvent, forward: (MotionEvent) -> Unit) {
        // If SCROLL_HELD ever holds no down, the rest of the gesture passes through untouched.
        val down = heldDown ?: run {
            // No held down to resolve: pass the gesture through.
            stream = Stream.AS_IS
            forward(event)
            return
        }

        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                // findPointerIndex returns -1 once the held pointer is gone, so index 0 is
                // measured instead.
                val index = event.findPointerIndex(down.getPointerId(0)).coerceAtLeast(0)
                val travelled = hypot(
                    (event.getX(index) - down.x).toDouble(),
                    (event.getY(index) - down.y).toDouble(),
                ).toFloat()

                // The test is strictly greater than the slop. With a slop of 8, a move of (6, 6)
                // travels 8.49 and releases the hold.
                if (travelled > scrollSlopPx) releaseHeldScroll(event, forward)
            }

            // A second pointer going down or up ends the hold at once, without waiting for travel.
            MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_POINTER_UP ->
                releaseHeldScroll(event, forward)
        }
    }

    /**
     * The gesture is a scroll: the held pointer-down is forwarded, then [event], and the
     * rest of the gesture goes through untouched.
     */
    private fun releaseHeldScroll(event: MotionEvent, forward: (MotionEvent) -> Unit) {
        // The down must reach the recipient before event, so it sees a well-formed gesture. It is
        // recycled right after, so forward must not keep it.
        heldDown?.let(forward)
        dropHeldDown()
        stream = Stream.SCROLL_MOVING
        forward(event)
    }

    private fun dropHeldDown() {
        heldDown?.recycle()
        heldDown = null
    }

    /** How the gesture now in progress must be delivered. */
    private enum class Stream {
        /** Forwarded untouched. */
        AS_IS,

        /** Every event rebuilt with mouse pointers. */
        CLICK,

        /** A touchpad scroll whose pointer-down is being held until the drag is real. */
        SCROLL_HELD,

        /** The scroll has started: every event forwarded untouched. */
        SCROLL_MOVING,
    }

    companion object {

        /**
         * The distance a held touchpad scroll must travel: a tenth of [advertised], but at
         * least [floorPx].
         */
        fun scrollSlopPx(advertised: Float, floorPx: Int): Float =
            max(advertised * 0.1f, floorPx.toFloat())

        /**
         * Forwards generic motion: a touchpad finger's hover is rebuilt with mouse pointers,
         * everything else passes untouched.
         */
        fun filterGeneric(event: MotionEvent, forward: (MotionEvent) -> Unit) {
            // Only hover actions are rewritten. Other generic motion always passes untouched.
            when (event.actionMasked) {
                MotionEvent.ACTION_HOVER_MOVE,
                MotionEvent.ACTION_HOVER_ENTER,
                MotionEvent.ACTION_HOVER_EXIT -> if (isTouchpadFinger(event)) {
                    forwardAsMouse(event, forward)
                    return
                }
            }
            forward(event)
        }

        /**
         * A touchpad finger: a pointer from a mouse source, as distinct from a physical
         * mouse's `TOOL_TYPE_MOUSE` pointers on the same source.
         */
        fun isTouchpadFinger(event: MotionEvent): Boolean =
            event.isFromSource(InputDevice.SOURCE_MOUSE) &&
                event.pointerCount > 0 &&
                event.getToolType(0) != MotionEvent.TOOL_TYPE_MOUSE

        /**
         * How the gesture beginning at [event] must be delivered.
         *
         * Input not from a mouse source passes untouched. A pressed touchpad finger is
         * rewritten as mouse input, a single unpressed pointer is held as a scroll, and
         * anything else passes untouched.
         */
        private fun streamFor(event: MotionEvent): Stream = when {
            !event.isFromSource(InputDevice.SOURCE_MOUSE) -> Stream.AS_IS
            // A pressed physical mouse (TOOL_TYPE_MOUSE) passes untouched; only a touchpad finger
            // becomes CLICK.
            event.buttonState != 0 -> if (isTouchpadFinger(event)) Stream.CLICK else Stream.AS_IS
            event.pointerCount == 1 -> Stream.SCROLL_HELD
            else -> Stream.AS_IS
        }

        /**
         * [event] forwarded as the same gesture made of mouse pointers.
         */
        private fun forwardAsMouse(event: MotionEvent, forward: (MotionEvent) -> Unit) {
            val pointerCount = event.pointerCount
            val properties = Array(pointerCount) { MotionEvent.PointerProperties() }
            for (index in 0 until pointerCount) {
                event.getPointerProperties(index, properties[index])
                // Only the tool type changes. Pointer ids, coordinates, action and buttons are
                // carried over as they are.
                properties[index].toolType = MotionEvent.TOOL_TYPE_MOUSE
            }
            val coords = Array(pointerCount) { MotionEvent.PointerCoords() }
            for (index in 0 until pointerCount) event.getPointerCoords(index, coords[index])

            val mouse = MotionEvent.obtain(
                event.downTime,
                event.eventTime,
                event.action,
                pointerCount,
                properties,
                coords,
                event.metaState,
                event.buttonState,
                event.xPrecision,
                event.yPrecision,
                event.deviceId,
                event.edgeFlags,
                event.source,
                event.flags,
            )
            // The rebuilt event is recycled even if forward throws, so forward must not hold on to
            // it after returning.
            try {
                forward(mouse)
            } finally {
                mouse.recycle()
            }
        }
    }
}
