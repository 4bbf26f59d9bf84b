/*
 * Stand-in for Termux's com.termux.terminal.TerminalBuffer, the screen a TerminalEmulator writes
 * to: the visible rows plus the history scrolled off their top, up to a fixed number of rows.
 * Screen rows run 0..rows-1; history rows are negative, -1 being the newest.
 */
package com.termux.terminal;

import java.util.ArrayList;
import java.util.Arrays;

public final class TerminalBuffer {

    /** A cell holding no character shows a blank. */
    static final int BLANK = 0;
    /** The right half of a wide character. */
    static final int WIDE_TAIL = -1;

    static final class Row {
        int[] text;
        long[] style;
        /** True when the text continues on the next row (the line was wrapped, not ended). */
        boolean wrapped;

        Row(int columns, long style) {
            text = new int[columns];
            this.style = new long[columns];
            Arrays.fill(this.style, style);
        }

        boolean isBlank() {
            for (int c : text) if (c != BLANK && c != ' ') return false;
            return true;
        }
    }

    private final ArrayList<Row> lines = new ArrayList<>();
    private final int transcriptRows;
    int columns;
    int rows;

    TerminalBuffer(int columns, int rows, int transcriptRows) {
        this.columns = columns;
        this.rows = rows;
        this.transcriptRows = transcriptRows;
        for (int i = 0; i < rows; i++) lines.add(new Row(columns, TextStyle.NORMAL));
    }

    /** How many history rows lie above the screen. */
    public int getActiveTranscriptRows() {
        return lines.size() - rows;
    }

    /**
     * The text from column [x1] of row [y1] to column [x2] of row [y2], both inclusive. Rows end
     * with a newline unless wrapped, and trailing blanks of an ended row are dropped.
     */
    public String getSelectedText(int x1, int y1, int x2, int y2) {
        StringBuilder text = new StringBuilder();
        int first = Math.max(y1, -getActiveTranscriptRows());
        int last = Math.min(y2, rows - 1);
        for (int y = first; y <= last; y++) {
            Row row = row(y);
            int from = y == y1 ? Math.max(x1, 0) : 0;
            int to = y == y2 ? Math.min(x2, columns - 1) : columns - 1;
            int lineStart = text.length();
            for (int x = from; x <= to; x++) {
                int c = row.text[x];
                if (c != WIDE_TAIL) text.appendCodePoint(c == BLANK ? ' ' : c);
            }
            boolean continues = row.wrapped && to == columns - 1;
            if (!continues) {
                int end = text.length();
                while (end > lineStart && text.charAt(end - 1) == ' ') end--;
                text.setLength(end);
                if (y < last) text.append('\n');
            }
        }
        return text.toString();
    }

    /** The code point shown in a cell (0 for a blank, -1 for the right half of a wide one). */
    public int getCodePoint(int column, int row) {
        return row(row).text[column];
    }

    /** The packed TextStyle of a cell. */
    public long getStyle(int column, int row) {
        return row(row).style[column];
    }

    Row row(int row) {
        return lines.get(lines.size() - rows + row);
    }

    void set(int column, int row, int codePoint, long style) {
        Row line = row(row);
        line.text[column] = codePoint;
        line.style[column] = style;
    }

    /** Blanks columns [from, to) of [row]. */
    void erase(int row, int from, int to, long style) {
        Row line = row(row);
        from = Math.max(0, from);
        to = Math.min(columns, to);
        if (from >= to) return;
        Arrays.fill(line.text, from, to, BLANK);
        Arrays.fill(line.style, from, to, style);
        if (to == columns) line.wrapped = false;
    }

    /** Moves the cells right of [column] by [shift] (negative: left), blanking what is uncovered. */
    void shiftCells(int row, int column, int shift, long style) {
        Row line = row(row);
        shift = Math.max(-(columns - column), Math.min(columns - column, shift));
        if (shift > 0) {
            System.arraycopy(line.text, column, line.text, column + shift, columns - column - shift);
            System.arraycopy(line.style, column, line.style, column + shift, columns - column - shift);
            erase(row, column, column + shift, style);
        } else if (shift < 0) {
            System.arraycopy(line.text, column - shift, line.text, column, columns - column + shift);
            System.arraycopy(line.style, column - shift, line.style, column, columns - column + shift);
            erase(row, columns + shift, columns, style);
        }
    }

    /** The whole screen moves up a row; the top row becomes the newest history row. */
    void scrollIntoHistory(long style) {
        lines.add(new Row(columns, style));
        while (lines.size() > Math.max(transcriptRows, rows)) lines.remove(0);
    }

    /** Rows [top, bottom) move up [count] rows (negative: down); uncovered rows are blank. */
    void scrollRegion(int top, int bottom, int count, long style) {
        int base = lines.size() - rows;
        count = Math.max(top - bottom, Math.min(bottom - top, count));
        if (count > 0) {
            for (int i = 0; i < count; i++) lines.remove(base + top);
            for (int i = 0; i < count; i++) lines.add(base + bottom - count, new Row(columns, style));
        } else if (count < 0) {
            for (int i = 0; i < -count; i++) lines.remove(base + bottom - 1);
            for (int i = 0; i < -count; i++) lines.add(base + top, new Row(columns, style));
        }
    }

    void clearTranscript() {
        lines.subList(0, lines.size() - rows).clear();
    }

    /**
     * Changes the grid size without reflowing text. A shorter screen first drops blank rows below
     * the cursor, then pushes top rows into history; a taller one takes rows back from history.
     * Returns the cursor's new screen row, given its old one.
     */
    int resize(int newColumns, int newRows, int cursorRow) {
        int cursorLine = lines.size() - rows + cursorRow;
        if (newColumns != columns) {
            for (Row row : lines) {
                row.text = Arrays.copyOf(row.text, newColumns);
                long[] style = Arrays.copyOf(row.style, newColumns);
                if (newColumns > columns) Arrays.fill(style, columns, newColumns, TextStyle.NORMAL);
                row.style = style;
            }
            columns = newColumns;
        }
        while (rows > newRows && lines.size() - 1 > cursorLine && lines.get(lines.size() - 1).isBlank()) {
            lines.remove(lines.size() - 1);
            rows--;
        }
        rows = Math.min(rows, newRows);
        while (rows < newRows && lines.size() > rows) rows++;
        while (rows < newRows) {
            lines.add(new Row(columns, TextStyle.NORMAL));
            rows++;
        }
        while (lines.size() > Math.max(transcriptRows, rows)) {
            lines.remove(0);
            cursorLine--;
        }
        return Math.max(0, Math.min(rows - 1, cursorLine - (lines.size() - rows)));
    }
}
