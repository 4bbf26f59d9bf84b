/*
 * Stand-in for Termux's com.termux.view.TerminalRenderer (terminal-view library, not served here):
 * draws a TerminalEmulator's cells on a Canvas, one glyph per cell, with colours, text effects,
 * the selection (drawn inverted) and the cursor in its style. Row i's baseline is at
 * (i + 1) * fontLineSpacing, so its top is fontLineSpacingAndAscent + i * fontLineSpacing.
 */
package com.termux.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import com.termux.terminal.TerminalBuffer;
import com.termux.terminal.TerminalEmulator;
import com.termux.terminal.TextStyle;

public final class TerminalRenderer {

    private final Paint paint = new Paint();
    private final float fontWidth;
    private final int fontLineSpacing;
    private final int fontAscent;
    private final int fontLineSpacingAndAscent;

    public TerminalRenderer(int textSize, Typeface typeface) {
        paint.setTypeface(typeface);
        paint.setAntiAlias(true);
        paint.setTextSize(textSize);
        fontLineSpacing = (int) Math.ceil(paint.getFontSpacing());
        fontAscent = (int) Math.ceil(paint.ascent());
        fontLineSpacingAndAscent = fontLineSpacing + fontAscent;
        fontWidth = paint.measureText("X");
    }

    public float getFontWidth() {
        return fontWidth;
    }

    public int getFontLineSpacing() {
        return fontLineSpacing;
    }

    public int getFontLineSpacingAndAscent() {
        return fontLineSpacingAndAscent;
    }

    /** Draws the rows from [topRow] (negative: history); the selection rows and columns are inclusive, -1 for none. */
    public void render(TerminalEmulator emulator, Canvas canvas, int topRow, int selY1, int selY2, int selX1, int selX2) {
        TerminalBuffer screen = emulator.getScreen();
        int[] colors = emulator.mColors.mCurrentColors;
        int cursorStyle = emulator.getCursorStyle();
        for (int i = 0; i < emulator.mRows; i++) {
            int row = topRow + i;
            if (row < -screen.getActiveTranscriptRows()) continue;
            float baseline = (i + 1) * fontLineSpacing;
            float cellTop = baseline + fontAscent;
            boolean cursorRow = row == emulator.getCursorRow() && emulator.shouldCursorBeVisible();
            for (int column = 0; column < emulator.mColumns; column++) {
                int codePoint = screen.getCodePoint(column, row);
                if (codePoint < 0) continue;
                long style = screen.getStyle(column, row);
                int effect = TextStyle.decodeEffect(style);
                int fore = colors[TextStyle.decodeForeColor(style)];
                int back = colors[TextStyle.decodeBackColor(style)];
                boolean selected = row >= selY1 && row <= selY2 && (row != selY1 || column >= selX1)
                    && (row != selY2 || column <= selX2);
                boolean cursor = cursorRow && column == emulator.getCursorCol();
                if (((effect & TextStyle.CHARACTER_ATTRIBUTE_INVERSE) != 0) ^ selected) {
                    int swap = fore;
                    fore = back;
                    back = swap;
                }
                if (cursor && cursorStyle == TerminalEmulator.TERMINAL_CURSOR_STYLE_BLOCK) {
                    fore = back;
                    back = colors[TextStyle.COLOR_INDEX_CURSOR];
                }
                float left = column * fontWidth;
                boolean wide = column + 1 < emulator.mColumns && screen.getCodePoint(column + 1, row) < 0;
                float right = left + (wide ? 2 : 1) * fontWidth;
                if (back != colors[TextStyle.COLOR_INDEX_BACKGROUND]) {
                    paint.setColor(back);
                    canvas.drawRect(left, cellTop, right, cellTop + fontLineSpacing, paint);
                }
                if (cursor && cursorStyle != TerminalEmulator.TERMINAL_CURSOR_STYLE_BLOCK) {
                    paint.setColor(colors[TextStyle.COLOR_INDEX_CURSOR]);
                    if (cursorStyle == TerminalEmulator.TERMINAL_CURSOR_STYLE_BAR) {
                        canvas.drawRect(left, cellTop, left + Math.max(1f, fontWidth / 8), cellTop + fontLineSpacing, paint);
                    } else {
                        canvas.drawRect(left, cellTop + fontLineSpacing * 7 / 8f, right, cellTop + fontLineSpacing, paint);
                    }
                }
                if (codePoint == 0 || codePoint == ' ' || (effect & TextStyle.CHARACTER_ATTRIBUTE_INVISIBLE) != 0) continue;
                paint.setColor((effect & TextStyle.CHARACTER_ATTRIBUTE_DIM) != 0 ? (fore & 0x00ffffff) | 0x99000000 : fore);
                paint.setFakeBoldText((effect & TextStyle.CHARACTER_ATTRIBUTE_BOLD) != 0);
                paint.setUnderlineText((effect & TextStyle.CHARACTER_ATTRIBUTE_UNDERLINE) != 0);
                paint.setStrikeThruText((effect & TextStyle.CHARACTER_ATTRIBUTE_STRIKETHROUGH) != 0);
                paint.setTextSkewX((effect & TextStyle.CHARACTER_ATTRIBUTE_ITALIC) != 0 ? -0.25f : 0f);
                canvas.drawText(new String(Character.toChars(codePoint)), left, baseline, paint);
            }
        }
    }
}
