/*
 * Stand-in for Termux's com.termux.terminal.TextStyle: the colour-table indexes of the default
 * colours, and the packing of a cell's colours and effects into one long.
 */
package com.termux.terminal;

public final class TextStyle {

    public static final int COLOR_INDEX_FOREGROUND = 256;
    public static final int COLOR_INDEX_BACKGROUND = 257;
    public static final int COLOR_INDEX_CURSOR = 258;
    /** 16 ANSI colours, the 6x6x6 cube, 24 greys, then foreground, background and cursor. */
    public static final int NUM_INDEXED_COLORS = 259;

    public static final int CHARACTER_ATTRIBUTE_BOLD = 1;
    public static final int CHARACTER_ATTRIBUTE_ITALIC = 1 << 1;
    public static final int CHARACTER_ATTRIBUTE_UNDERLINE = 1 << 2;
    public static final int CHARACTER_ATTRIBUTE_INVERSE = 1 << 3;
    public static final int CHARACTER_ATTRIBUTE_INVISIBLE = 1 << 4;
    public static final int CHARACTER_ATTRIBUTE_STRIKETHROUGH = 1 << 5;
    public static final int CHARACTER_ATTRIBUTE_DIM = 1 << 6;

    static final long NORMAL = encode(COLOR_INDEX_FOREGROUND, COLOR_INDEX_BACKGROUND, 0);

    private TextStyle() {
    }

    static long encode(int foreColor, int backColor, int effect) {
        return (foreColor & 0x1FFL) | ((backColor & 0x1FFL) << 9) | ((long) effect << 18);
    }

    public static int decodeForeColor(long style) {
        return (int) (style & 0x1FF);
    }

    public static int decodeBackColor(long style) {
        return (int) ((style >>> 9) & 0x1FF);
    }

    public static int decodeEffect(long style) {
        return (int) (style >>> 18);
    }
}
