/*
 * Stand-in for Termux's com.termux.terminal.TerminalColorScheme: the default colour table, which
 * updateWith changes from "foreground", "background", "cursor" and "color0".."color255" entries
 * written as "#rrggbb".
 */
package com.termux.terminal;

import java.util.Properties;

public final class TerminalColorScheme {

    private static final int[] ANSI = {
        0xff000000, 0xffcd0000, 0xff00cd00, 0xffcdcd00, 0xff6495ed, 0xffcd00cd, 0xff00cdcd, 0xffe5e5e5,
        0xff7f7f7f, 0xffff0000, 0xff00ff00, 0xffffff00, 0xff5c5cff, 0xffff00ff, 0xff00ffff, 0xffffffff,
    };

    public final int[] mDefaultColors = new int[TextStyle.NUM_INDEXED_COLORS];

    public TerminalColorScheme() {
        System.arraycopy(ANSI, 0, mDefaultColors, 0, 16);
        // xterm's 6x6x6 cube: levels 0, 95, 135, 175, 215, 255.
        for (int i = 0; i < 216; i++) {
            int r = level(i / 36), g = level((i / 6) % 6), b = level(i % 6);
            mDefaultColors[16 + i] = 0xff000000 | (r << 16) | (g << 8) | b;
        }
        for (int i = 0; i < 24; i++) {
            int v = 8 + 10 * i;
            mDefaultColors[232 + i] = 0xff000000 | (v << 16) | (v << 8) | v;
        }
        mDefaultColors[TextStyle.COLOR_INDEX_FOREGROUND] = 0xffffffff;
        mDefaultColors[TextStyle.COLOR_INDEX_BACKGROUND] = 0xff000000;
        mDefaultColors[TextStyle.COLOR_INDEX_CURSOR] = 0xffffffff;
    }

    private static int level(int step) {
        return step == 0 ? 0 : 55 + 40 * step;
    }

    public void updateWith(Properties props) {
        for (String key : props.stringPropertyNames()) {
            int index;
            if (key.equals("foreground")) index = TextStyle.COLOR_INDEX_FOREGROUND;
            else if (key.equals("background")) index = TextStyle.COLOR_INDEX_BACKGROUND;
            else if (key.equals("cursor")) index = TextStyle.COLOR_INDEX_CURSOR;
            else if (key.startsWith("color")) index = Integer.parseInt(key.substring(5));
            else throw new IllegalArgumentException("Unknown colour key: " + key);
            String value = props.getProperty(key);
            // Only the six-digit #rrggbb form is accepted here. Termux's own parser also takes
            // other colour spellings, such as the short #rgb form.
            if (!value.matches("#[0-9a-fA-F]{6}")) throw new IllegalArgumentException("Not a #rrggbb colour: " + value);
            mDefaultColors[index] = 0xff000000 | Integer.parseInt(value.substring(1), 16);
        }
    }
}
