package com.evratra.rembrowse.engine

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PointF
import android.os.Build
import android.provider.Settings
import android.view.HapticFeedbackConstants
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.PointerIcon
import android.view.ViewConfiguration
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager
import com.evratra.rembrowse.util.PageKeyTarget
import org.mozilla.geckoview.GeckoView

/**
 * A GeckoView for a browser pane: touchpad input runs through [TouchpadInputFilter] and
 * [TouchpadSwipeNavigator] before it reaches the page, the last pointer position is
 * remembered, and keys can be routed past composing keyboards.
 */
@SuppressLint("ViewConstructor")
class PaneGeckoView(
    context: Context,
    /** Whether the browser chrome currently has the pointer; the page then resolves no pointer icon. */
    private val chromeHasPointer: () -> Boolean = { false },
    feedback: SwipeFeedback? = null,
) : GeckoView(context), PageKeyTarget {

    var swipeNavigation: SwipeNavigation
        get() = swipe.navigation
        set(value) { swipe.navigation = value }

    // The slop is derived from the largest of densityDpi, xdpi and ydpi, so a screen whose
    // reported densities disagree gets the largest figure.
    private val touchpad = TouchpadInputFilter(
        TouchpadInputFilter.scrollSlopPx(
            maxOf(resources.displayMetrics.densityDpi.toFloat(), maxOf(
                resources.displayMetrics.xdpi, resources.displayMetrics.ydpi
            )),
            ViewConfiguration.get(context).scaledTouchSlop,
        ))

    private val swipe = TouchpadSwipeNavigator(
        resources.displayMetrics.density,
        ViewConfiguration.get(context).scaledTouchSlop,
        ::sendDownForResult,
        feedback,
        {
            // GESTURE_THRESHOLD_ACTIVATE exists only from API 34; older systems fall back to
            // CONTEXT_CLICK.
            performHapticFeedback(
                if (Build.VERSION.SDK_INT >= 34) HapticFeedbackConstants.GESTURE_THRESHOLD_ACTIVATE
                else HapticFeedbackConstants.CONTEXT_CLICK
            )
        },
        naturalScrolling = { touchpadNaturalScrolling(context) },
    )

    /** See [lastPointerPosition]. */
    private var pointerX = Float.NaN
    // NaN means no position yet. Both coordinates are always set together, so only pointerX is
    // checked.
    private var pointerY = Float.NaN

    /**
     * The last pointer position seen on a touch down or a mouse hover or button press,
     * in view coordinates; null before any.
     */
    val lastPointerPosition: PointF?
        get() = if (pointerX.isNaN()) null else PointF(pointerX, pointerY)

    /**
     * The input connection handed out to the keyboard, wrapped so that it can tell
     * whether a composition is running - see [takesKeysPastKeyboardApp].
     */
    @Volatile
    private var pageInput: ComposingAwareInputConnection? = null

    // Every new connection replaces the stored one. If GeckoView hands out none, null is stored,
    // so an older wrapper is never consulted.
    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? =
        super.onCreateInputConnection(outAttrs)?.let { ComposingAwareInputConnection(it) }
            .also { pageInput = it }

    /**
     * Whether [PageKeyTarget] routes this key past the keyboard app into the page.
     */
    override fun takesKeysPastKeyboardApp(isEnter: Boolean): Boolean {
        // Without a session there is no text input to receive the key, which matches
        // sendKeyPastKeyboardApp.
        if (session == null) return false
        // A keyboard that doesn't compose has nothing to lose; a composing one only gives
        // up keys while nothing is being composed.
        if (!keyboardComposesCharacters()) return true
        // A missing connection counts as not composing.
        return isEnter && pageInput?.composing != true
    }

    /**
     * Hands a copy of [event] straight to the session's text input.
     */
    override fun sendKeyPastKeyboardApp(event: KeyEvent): Boolean {
        val textInput = session?.textInput ?: return false
        // The session gets its own copy of the event rather than the caller's instance.
        val copy = KeyEvent(event)
        return when (copy.action) {
            KeyEvent.ACTION_DOWN -> textInput.onKeyDown(copy.keyCode, copy)
            KeyEvent.ACTION_UP -> textInput.onKeyUp(copy.keyCode, copy)
            else -> false
        }
    }

    /**
     * Whether the current keyboard subtype is Chinese, Japanese or Korean, whose
     * keyboards compose characters.
     */
    private fun keyboardComposesCharacters(): Boolean {
        val subtype = context.getSystemService(InputMethodManager::class.java)
            ?.currentInputMethodSubtype ?: return false
        // The older locale string is used when languageTag is empty. Lowercasing lets both
        // "zh-Hans" and "ZH_cn" match "zh".
        val tag = subtype.languageTag.ifEmpty { subtype.locale }.lowercase()
        return tag.startsWith("zh") || tag.startsWith("ja") || tag.startsWith("ko")
    }

    /**
     * No icon while the chrome has the pointer, otherwise whatever GeckoView resolves.
     */
    override fun onResolvePointerIcon(event: MotionEvent, pointerIndex: Int): PointerIcon? {
        // Returning null gives no pointer icon at all.
        if (chromeHasPointer()) return null
        return super.onResolvePointerIcon(event, pointerIndex)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The position is noted before the session check, so it is kept even while there is no
        // session.
        if (event.actionMasked == MotionEvent.ACTION_DOWN) notePointer(event)
        // A swipe in progress is dropped, so it can't carry on once a session is attached.
        if (session == null) { swipe.cancel(); return super.onTouchEvent(event) }
        // The filter and the swipe navigator see every event before GeckoView does.
        touchpad.filter(event) { swipe.handle(it) { ev -> super.onTouchEvent(ev) } }
        // The event is always reported as consumed. GeckoView only sees what the filter and the
        // navigator pass on.
        return true
    }

    /**
     * Sends [ev] to GeckoView and reports how the page handled it, once Gecko answers.
     */
    private fun sendDownForResult(ev: MotionEvent, send: (PageScroll) -> Unit) {
        // Gecko's answer arrives later. A null detail means send is never called for this event.
        onTouchEventForDetailResult(ev).accept { detail ->
            if (detail != null) send(
                PageScroll(detail.handledResult(), detail.scrollableDirections(), detail.overscrollDirections())
            )
        }
    }

    /** Remembers where the mouse hovers or presses a button. */
    override fun onGenericMotionEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_HOVER_MOVE, MotionEvent.ACTION_HOVER_ENTER,
            MotionEvent.ACTION_BUTTON_PRESS -> notePointer(event)
        }
        return super.onGenericMotionEvent(event)
    }

    /** Stores the first pointer's position in view coordinates. */
    private fun notePointer(event: MotionEvent) {
        // Guards the reads of x and y below.
        if (event.pointerCount == 0) return
        pointerX = event.x
        pointerY = event.y
    }

    /**
     * Lets the texture's next frame through before GeckoView asks for a new surface.
     */
    override fun requestNewSurface() {
        // The gate opens before the new surface is requested, so its first frame isn't held back.
        letNextTextureFrameThrough()
        super.requestNewSurface()
    }
}

// Falls back to natural scrolling when the system setting cannot be read
internal fun touchpadNaturalScrolling(context: Context): Boolean =
    runCatching {
        // A missing key also reads as 1, and any non-zero value means natural scrolling.
        Settings.System.getInt(context.contentResolver, "touchpad_natural_scrolling", 1) != 0
    }.getOrDefault(true) // Any failure, not only a missing key, leads to true.
