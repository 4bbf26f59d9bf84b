package com.evratra.rembrowse.ui.theme;

import androidx.compose.ui.unit.Dp;

// Shared sizes for the rail, toolbar, controls and panes.
public final class RemDimens {

    /**
     * Single shared instance; the private constructor keeps it the only one.
     */
    public static final RemDimens INSTANCE = new RemDimens();

    private RemDimens() {}

    // Left tool rail.
    private static final float RailWidth = Dp.constructor_impl(56);

    // Context ribbon.
    private static final float ToolbarHeight = Dp.constructor_impl(52);

    // Toolbar and pane controls.
    private static final float ControlSize = Dp.constructor_impl(40);

    /**
     * Each value is a dp amount held as a plain float. A 20 dp icon in a 40 dp control leaves 10
     * dp on each side.
     */
    private static final float IconSize = Dp.constructor_impl(20);

    /**
     * Gap between panes and their corner radius below.
     */
    private static final float PaneGap = Dp.constructor_impl(8);

    private static final float PaneRadius = Dp.constructor_impl(12);

    // Width threshold for the compact layout.
    private static final float CompactWidth = Dp.constructor_impl(600);

    public final float getRailWidth_D9Ej5fM() {
        return RailWidth;
    }

    public final float getToolbarHeight_D9Ej5fM() {
        return ToolbarHeight;
    }

    public final float getControlSize_D9Ej5fM() {
        return ControlSize;
    }

    public final float getIconSize_D9Ej5fM() {
        return IconSize;
    }

    public final float getPaneGap_D9Ej5fM() {
        return PaneGap;
    }

    public final float getPaneRadius_D9Ej5fM() {
        return PaneRadius;
    }

    public final float getCompactWidth_D9Ej5fM() {
        return CompactWidth;
    }
}
