package com.evratra.rembrowse.util

import android.view.KeyEvent

/**
 * Routes physical key presses past the keyboard app straight to a focused page
 * input.
 *
 * A key taken on press is recorded here, so its repeats and its release go to
 * the same target even if the conditions checked on press no longer hold.
 */
class PhysicalKeyRouter {

    /**
     * Keyed by key code. An entry lives from a taken press until that key's release.
     */
    private val taken = HashMap<Int, PageKeyTarget>()

    /** @return true when the event is consumed at the window boundary. */
    fun route(event: KeyEvent, target: PageKeyTarget?, swallowEnterRelease: () -> Boolean): Boolean {
        // Checked before the ACTION_UP branch, so a swallowed Enter release still clears its
        // record.
        if (event.action == KeyEvent.ACTION_UP && PhysicalTyping.isEnter(event.keyCode)) {
            if (swallowEnterRelease()) {
                taken.remove(event.keyCode)
                return true
            }
        }
        when (event.action) {
            KeyEvent.ACTION_UP -> {
                // Only releases of taken presses are consumed. Every other release passes through
                // untouched.
                val owner = taken.remove(event.keyCode) ?: return false
                owner.sendKeyPastKeyboardApp(event)
                return true
            }
            KeyEvent.ACTION_DOWN -> {
                if (event.repeatCount > 0) {
                    // Repeats follow the press's target. A key not taken on press is never taken
                    // mid-repeat.
                    return taken[event.keyCode]?.sendKeyPastKeyboardApp(event) ?: false
                }
            }
            else -> return false
        }
        // Only a first press reaches this point. Other actions have already returned above.
        val focused = target ?: return false
        if (!PhysicalTyping.isPhysical(event.deviceId, event.flags)) return false
        if (!PhysicalTyping.goesStraightToPage(
                event.keyCode,
                event.unicodeChar,
                event.isCtrlPressed,
                event.isMetaPressed,
            )
        ) return false
        if (!focused.takesKeysPastKeyboardApp(PhysicalTyping.isEnter(event.keyCode))) return false
        if (!focused.sendKeyPastKeyboardApp(event)) return false
        // Recorded only after a successful send, so a failed press leaves its repeats and release
        // on the normal path.
        taken[event.keyCode] = focused
        return true
    }
}
