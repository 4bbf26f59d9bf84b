package com.evratra.rembrowse.engine;

public interface SwipeNavigation {
    boolean canGo(SwipeDirection swipeDirection);

    boolean getEnabled();

    /**
     * When true, gesture directions map to the opposite navigation.
     */
    boolean getReverseDirection();

    void go(SwipeDirection swipeDirection);
}
