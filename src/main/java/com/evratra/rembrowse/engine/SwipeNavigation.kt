package com.evratra.rembrowse.engine

interface SwipeNavigation {
    val enabled: Boolean

    /**
     * When true, gesture directions map to the opposite navigation.
     */
    val reverseDirection: Boolean

    fun canGo(direction: SwipeDirection): Boolean

    fun go(direction: SwipeDirection)
}
