/*
 * Mutable pixel bounds of an overlay, an origin plus a size, with an optional hint rectangle
 * stored beside them.
 */
package com.evratra.rembrowse.ui.components;

import com.evratra.rembrowse.model.PxRect;

/**
 * An overlay's frame, in pixels.
 */
final class OverlayFrame {
    private int originX = 0;
    private int originY = 0;
    private int width = 0;
    private int height = 0;
    /**
     * Stored and returned as is; getWindow ignores it.
     */
    private PxRect hint = null;

    public final int getOriginX() {
        return originX;
    }

    public final void setOriginX(int value) {
        originX = value;
    }

    public final int getOriginY() {
        return originY;
    }

    public final void setOriginY(int value) {
        originY = value;
    }

    public final void setWidth(int value) {
        width = value;
    }

    public final void setHeight(int value) {
        height = value;
    }

    public final PxRect getHint() {
        return hint;
    }

    public final void setHint(PxRect value) {
        hint = value;
    }

    /**
     * Builds a new PxRect on each call from x, y, x plus width, y plus height; origin 10, 20 with
     * size 100 by 50 gives 10, 20, 110, 70.
     */
    public final PxRect getWindow() {
        int x = originX;
        int y = originY;
        return new PxRect(x, y, x + width, y + height);
    }
}
