package com.evratra.rembrowse.engine;

public interface SwipeFeedback {
    void end(boolean completed);

    /**
     * Called as the swipe moves; end follows once with whether it completed.
     */
    void update(SwipeDirection swipeDirection, float progress, boolean armed);
}
