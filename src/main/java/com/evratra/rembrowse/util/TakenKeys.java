package com.evratra.rembrowse.util;

import java.util.HashSet;

// Key codes the page has taken; their follow-up events are taken as well.
public final class TakenKeys {

    /**
     * Holds boxed codes, one entry per code, so taking a code twice before its up changes nothing.
     */
    private final HashSet keys = new HashSet();

    // Remembers a key code as taken by the page.
    public final void take(int keyCode) {
        this.keys.add(Integer.valueOf(keyCode));
    }

    // action is the Android KeyEvent action (0 = down, 1 = up), repeatCount the event's repeat count.
    //
    // A repeated down of a taken key is taken; a fresh down forgets it and is not taken; an up
    // is taken if its key was, and forgets it.
    public final boolean takesFollowUp(int action, int keyCode, int repeatCount) {
        if (action != 0) {
            // Actions other than 0 and 1 are never taken and leave the set as it is.
            return action == 1 ? this.keys.remove(Integer.valueOf(keyCode)) : false;
        }
        if (repeatCount > 0) {
            return this.keys.contains(Integer.valueOf(keyCode));
        }
        // A fresh down clears any entry left by a missed up, so its later repeats are not taken.
        this.keys.remove(Integer.valueOf(keyCode));
        return false;
    }
}
