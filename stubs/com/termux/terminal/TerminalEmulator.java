/*
 * Stand-in for Termux's com.termux.terminal.TerminalEmulator (terminal-emulator library, not
 * served here), written from the app's calls and the ECMA-48 / xterm control sequence
 * documentation. It keeps to what a shell prompt and line-oriented programs use: UTF-8 text with
 * wide characters, CR/LF/BS/TAB/BEL, ESC 7/8/D/E/M/=/>, CSI cursor movement (CUU CUD CUF CUB CNL
 * CPL CHA CUP HVP VPA), erasing and editing (ED EL ECH ICH DCH IL DL SU SD), scroll margins
 * (DECSTBM), SGR colours and effects, DSR/DA replies, the DEC modes 1, 25, 47/1047/1049,
 * 1000/1002/1003, 1006 and 2004, and OSC 0/2 titles. Other sequences are read and skipped.
 */
package com.termux.terminal;

/**
 * Decodes the program's output as UTF-8 in append and passes each code point through a small state
 * machine in process, which applies text, controls and escape sequences to the cursor, the current
 * style and the active TerminalBuffer. Both the main and alternate buffers are kept, resize sizes
 * both, and modes 47/1047/1049 switch between them. Cursor reports, device replies, mouse reports
 * and pastes go back through the session; bell and title changes go to the session, and cursor
 * visibility changes go to the client.
 */
public final class TerminalEmulator {

    public static final int MOUSE_LEFT_BUTTON = 0;
    public static final int MOUSE_LEFT_BUTTON_MOVED = 32;
    public static final int MOUSE_WHEELUP_BUTTON = 64;
    public static final int MOUSE_WHEELDOWN_BUTTON = 65;

    public static final int TERMINAL_CURSOR_STYLE_BLOCK = 0;
    public static final int TERMINAL_CURSOR_STYLE_UNDERLINE = 1;
    public static final int TERMINAL_CURSOR_STYLE_BAR = 2;

    private static final int NORMAL = 0, ESCAPE = 1, ESCAPE_SKIP = 2, CSI = 3, OSC = 4, OSC_ESCAPE = 5,
        STRING = 6, STRING_ESCAPE = 7;

    public int mColumns;
    public int mRows;
    public final TerminalColors mColors = new TerminalColors();

    private final TerminalOutput session;
    private final TerminalSessionClient client;
    private final TerminalBuffer mainBuffer;
    private final TerminalBuffer altBuffer;
    private TerminalBuffer screen;

    private int cursorRow, cursorCol, savedRow, savedCol;
    private long savedStyle;
    /** Set after writing the last column: the next character goes to the next row. */
    private boolean wrapPending;
    private int foreColor = TextStyle.COLOR_INDEX_FOREGROUND, backColor = TextStyle.COLOR_INDEX_BACKGROUND, effect;
    /** Scroll margins: rows [top, bottom). */
    private int top, bottom;
    private boolean cursorKeysApplication, keypadApplication, cursorVisible = true, mouseSgr, bracketedPaste;
    /** 0, or the xterm mouse tracking mode: 1000, 1002 or 1003. */
    private int mouseTracking;
    private int cursorStyle;
    private int scrollCounter;
    private String title;

    private int state = NORMAL;
    private final StringBuilder sequence = new StringBuilder();
    private int utf8Remaining, utf8CodePoint;

    public TerminalEmulator(TerminalOutput session, int columns, int rows, int cellWidthPixels, int cellHeightPixels,
                            Integer transcriptRows, TerminalSessionClient client) {
        this.session = session;
        this.client = client;
        mColumns = columns;
        mRows = rows;
        mainBuffer = new TerminalBuffer(columns, rows, transcriptRows == null ? 2000 : transcriptRows);
        altBuffer = new TerminalBuffer(columns, rows, 0);
        screen = mainBuffer;
        bottom = rows;
        setCursorStyle();
    }

    public TerminalBuffer getScreen() {
        return screen;
    }

    public int getCursorRow() {
        return cursorRow;
    }

    public int getCursorCol() {
        return cursorCol;
    }

    public int getCursorStyle() {
        return cursorStyle;
    }

    /** Takes the cursor style from the client. */
    public void setCursorStyle() {
        Integer style = client.getTerminalCursorStyle();
        cursorStyle = style == null ? TERMINAL_CURSOR_STYLE_BLOCK : style;
    }

    public boolean shouldCursorBeVisible() {
        return cursorVisible;
    }

    public boolean isAlternateBufferActive() {
        return screen == altBuffer;
    }

    public boolean isCursorKeysApplicationMode() {
        return cursorKeysApplication;
    }

    public boolean isKeypadApplicationMode() {
        return keypadApplication;
    }

    public boolean isMouseTrackingActive() {
        return mouseTracking != 0;
    }

    /** Rows moved into history since the last clearScrollCounter. */
    public int getScrollCounter() {
        return scrollCounter;
    }

    public void clearScrollCounter() {
        scrollCounter = 0;
    }

    public void resize(int columns, int rows, int cellWidthPixels, int cellHeightPixels) {
        if (columns == mColumns && rows == mRows) return;
        TerminalBuffer other = screen == mainBuffer ? altBuffer : mainBuffer;
        other.resize(columns, rows, other.rows - 1);
        // Rows keep their text, cut or padded to the new width, whereas Termux reflows wrapped
        // lines when the column count changes.
        cursorRow = screen.resize(columns, rows, cursorRow);
        mColumns = columns;
        mRows = rows;
        cursorCol = Math.min(cursorCol, columns - 1);
        savedRow = Math.min(savedRow, rows - 1);
        savedCol = Math.min(savedCol, columns - 1);
        top = 0;
        bottom = rows;
        wrapPending = false;
    }

    /** Reports a mouse button to the program, in SGR form when it asked for that (mode 1006). */
    public void sendMouseEvent(int button, int column, int row, boolean pressed) {
        if (mouseTracking == 0 || (button == MOUSE_LEFT_BUTTON_MOVED && mouseTracking == 1000)) return;
        column = Math.max(1, Math.min(mColumns, column));
        row = Math.max(1, Math.min(mRows, row));
        if (mouseSgr) {
            session.write("\033[<" + button + ";" + column + ";" + row + (pressed ? "M" : "m"));
        } else if (column <= 223 && row <= 223) {
            int code = pressed ? button : 3;
            byte[] report = {27, '[', 'M', (byte) (32 + code), (byte) (32 + column), (byte) (32 + row)};
            session.write(report, 0, report.length);
        }
    }

    /** Sends pasted text, with line ends as Enter and bracketed when the program asked (2004). */
    public void paste(String text) {
        text = text.replace("\r\n", "\r").replace('\n', '\r');
        // Only bracketed pastes lose ESC characters in this stub, whereas Termux strips ESC and C1
        // control characters from every paste before sending it.
        if (bracketedPaste) text = "\033[200~" + text.replace("\033", "") + "\033[201~";
        session.write(text);
    }

    /** Processes [length] bytes of output from the program. */
    public void append(byte[] buffer, int length) {
        for (int i = 0; i < length; i++) {
            int b = buffer[i] & 0xff;
            if (utf8Remaining > 0) {
                if ((b & 0xc0) == 0x80) {
                    utf8CodePoint = (utf8CodePoint << 6) | (b & 0x3f);
                    if (--utf8Remaining == 0) process(utf8CodePoint);
                    continue;
                }
                utf8Remaining = 0;
                process(0xfffd);
            }
            if (b < 0x80) {
                process(b);
            } else if (b >= 0xc2 && b <= 0xdf) {
                utf8Remaining = 1;
                utf8CodePoint = b & 0x1f;
            } else if (b >= 0xe0 && b <= 0xef) {
                utf8Remaining = 2;
                utf8CodePoint = b & 0x0f;
            } else if (b >= 0xf0 && b <= 0xf4) {
                utf8Remaining = 3;
                utf8CodePoint = b & 0x07;
            } else {
                process(0xfffd);
            }
        }
    }

    private void process(int c) {
        switch (state) {
            case NORMAL:
                if (c < 0x20 || c == 0x7f) control(c);
                else if (c >= 0x80 && c < 0xa0) return;
                else print(c);
                break;
            case ESCAPE:
                escape(c);
                break;
            case ESCAPE_SKIP:
                state = NORMAL;
                break;
            case CSI:
                if (c >= 0x40 && c <= 0x7e) {
                    state = NORMAL;
                    csi((char) c);
                } else if (c < 0x20) {
                    control(c);
                } else {
                    sequence.append((char) c);
                }
                break;
            case OSC:
            case STRING:
                if (c == 7) {
                    if (state == OSC) osc();
                    state = NORMAL;
                } else if (c == 0x1b) {
                    state = state == OSC ? OSC_ESCAPE : STRING_ESCAPE;
                } else if (state == OSC && sequence.length() < 4096) {
                    sequence.appendCodePoint(c);
                }
                break;
            case OSC_ESCAPE:
            case STRING_ESCAPE:
                // ESC \ ends the string; any other ESC sequence ends it too and is then handled.
                if (state == OSC_ESCAPE) osc();
                state = NORMAL;
                if (c != '\\') escape(c);
                break;
            default:
                break;
        }
    }

    private void control(int c) {
        switch (c) {
            case 7: session.onBell(); break;
            case 8:
                if (cursorCol > 0) cursorCol--;
                wrapPending = false;
                break;
            case 9:
                // Tab stops here sit at every eighth column and cannot be set or cleared, whereas
                // Termux keeps a per-column tab stop table that HTS and TBC change.
                cursorCol = Math.min(mColumns - 1, (cursorCol / 8 + 1) * 8);
                wrapPending = false;
                break;
            case 10: case 11: case 12: lineFeed(); break;
            case 13:
                cursorCol = 0;
                wrapPending = false;
                break;
            case 0x18: case 0x1a: state = NORMAL; break;
            case 0x1b:
                state = ESCAPE;
                break;
            default: break;
        }
    }

    private void escape(int c) {
        state = NORMAL;
        switch (c) {
            case '[': state = CSI; sequence.setLength(0); break;
            case ']': state = OSC; sequence.setLength(0); break;
            case 'P': case 'X': case '^': case '_': state = STRING; break;
            // Charset designations are skipped, so DEC line drawing (ESC ( 0) prints plain letters
            // in this stub, whereas Termux maps those letters to box-drawing characters.
            case '(': case ')': case '*': case '+': case '#': case '%': case ' ': state = ESCAPE_SKIP; break;
            case '7': saveCursor(); break;
            case '8': restoreCursor(); break;
            case 'D': lineFeed(); break;
            case 'E': cursorCol = 0; lineFeed(); break;
            case 'M':
                if (cursorRow == top) screen.scrollRegion(top, bottom, -1, blankStyle());
                else if (cursorRow > 0) cursorRow--;
                wrapPending = false;
                break;
            case '=': keypadApplication = true; break;
            case '>': keypadApplication = false; break;
            // A full reset (ESC c) lands here and does nothing in this stub, whereas Termux resets
            // the terminal state.
            default: break;
        }
    }

    private void print(int c) {
        int width = WcWidth.width(c);
        // Combining and other zero-width characters are not kept.
        if (width <= 0) return;
        if (wrapPending || (width == 2 && cursorCol == mColumns - 1)) {
            screen.row(cursorRow).wrapped = true;
            cursorCol = 0;
            lineFeed();
        }
        long style = TextStyle.encode(foreColor, backColor, effect);
        screen.set(cursorCol, cursorRow, c, style);
        if (width == 2) screen.set(cursorCol + 1, cursorRow, TerminalBuffer.WIDE_TAIL, style);
        if (cursorCol + width >= mColumns) {
            cursorCol = mColumns - 1;
            wrapPending = true;
        } else {
            cursorCol += width;
        }
    }

    private void lineFeed() {
        wrapPending = false;
        if (cursorRow == bottom - 1) scrollUp(1);
        else if (cursorRow < mRows - 1) cursorRow++;
    }

    private void scrollUp(int count) {
        if (top == 0 && bottom == mRows) {
            for (int i = 0; i < count; i++) screen.scrollIntoHistory(blankStyle());
            if (screen == mainBuffer) scrollCounter += count;
        } else {
            screen.scrollRegion(top, bottom, count, blankStyle());
        }
    }

    /** Erased cells keep the current background colour, as in xterm. */
    private long blankStyle() {
        return TextStyle.encode(TextStyle.COLOR_INDEX_FOREGROUND, backColor, 0);
    }

    private void saveCursor() {
        savedRow = cursorRow;
        savedCol = cursorCol;
        savedStyle = TextStyle.encode(foreColor, backColor, effect);
    }

    private void restoreCursor() {
        cursorRow = savedRow;
        cursorCol = savedCol;
        foreColor = TextStyle.decodeForeColor(savedStyle);
        backColor = TextStyle.decodeBackColor(savedStyle);
        effect = TextStyle.decodeEffect(savedStyle);
        wrapPending = false;
    }

    private void setCursor(int row, int column) {
        cursorRow = Math.max(0, Math.min(mRows - 1, row));
        cursorCol = Math.max(0, Math.min(mColumns - 1, column));
        wrapPending = false;
    }

    private int[] args;

    private int arg(int index, int fallback) {
        return index < args.length && args[index] >= 0 ? args[index] : fallback;
    }

    /** A count argument: missing or 0 means 1. */
    private int count(int index) {
        return Math.max(1, arg(index, 1));
    }

    private void csi(char command) {
        String text = sequence.toString();
        char prefix = 0;
        if (!text.isEmpty() && "?<=>".indexOf(text.charAt(0)) >= 0) {
            prefix = text.charAt(0);
            text = text.substring(1);
        }
        // Sequences with intermediate bytes (such as DECSCUSR's space) are skipped.
        if (!text.matches("[0-9;:]*")) return;
        String[] parts = text.split("[;:]", -1);
        args = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            args[i] = parts[i].isEmpty() ? -1 : (int) Math.min(9999, Long.parseLong(parts[i]));
        }
        if (prefix == '?') {
            if (command == 'h' || command == 'l') for (int mode : args) setMode(mode, command == 'h');
            return;
        }
        if (prefix == '>') {
            if (command == 'c') session.write("\033[>1;10;0c");
            return;
        }
        if (prefix != 0) return;
        long blank = blankStyle();
        switch (command) {
            case 'A': setCursor(cursorRow - count(0), cursorCol); break;
            case 'B': case 'e': setCursor(cursorRow + count(0), cursorCol); break;
            case 'C': case 'a': setCursor(cursorRow, cursorCol + count(0)); break;
            case 'D': setCursor(cursorRow, cursorCol - count(0)); break;
            case 'E': setCursor(cursorRow + count(0), 0); break;
            case 'F': setCursor(cursorRow - count(0), 0); break;
            case 'G': case '`': setCursor(cursorRow, count(0) - 1); break;
            case 'H': case 'f': setCursor(count(0) - 1, count(1) - 1); break;
            case 'd': setCursor(count(0) - 1, cursorCol); break;
            case 'J': {
                int mode = arg(0, 0);
                if (mode == 3) {
                    screen.clearTranscript();
                    break;
                }
                int from = mode == 0 ? cursorRow + 1 : 0, to = mode == 1 ? cursorRow : mRows;
                if (mode == 0) screen.erase(cursorRow, cursorCol, mColumns, blank);
                if (mode == 1) screen.erase(cursorRow, 0, cursorCol + 1, blank);
                for (int row = from; row < to; row++) screen.erase(row, 0, mColumns, blank);
                break;
            }
            case 'K': {
                int mode = arg(0, 0);
                screen.erase(cursorRow, mode == 0 ? cursorCol : 0, mode == 1 ? cursorCol + 1 : mColumns, blank);
                break;
            }
            case 'X': screen.erase(cursorRow, cursorCol, cursorCol + count(0), blank); break;
            case '@': screen.shiftCells(cursorRow, cursorCol, count(0), blank); break;
            case 'P': screen.shiftCells(cursorRow, cursorCol, -count(0), blank); break;
            case 'L':
                if (cursorRow >= top && cursorRow < bottom) screen.scrollRegion(cursorRow, bottom, -count(0), blank);
                break;
            case 'M':
                if (cursorRow >= top && cursorRow < bottom) screen.scrollRegion(cursorRow, bottom, count(0), blank);
                break;
            case 'S': scrollUp(count(0)); break;
            case 'T': screen.scrollRegion(top, bottom, -count(0), blank); break;
            case 'r': {
                int newTop = count(0) - 1, newBottom = arg(1, 0) == 0 ? mRows : Math.min(mRows, arg(1, 0));
                if (newTop < newBottom - 1) {
                    top = newTop;
                    bottom = newBottom;
                    setCursor(0, 0);
                }
                break;
            }
            case 's': saveCursor(); break;
            case 'u': restoreCursor(); break;
            case 'm': selectGraphicRendition(); break;
            case 'n':
                if (arg(0, 0) == 6) session.write("\033[" + (cursorRow + 1) + ";" + (cursorCol + 1) + "R");
                else if (arg(0, 0) == 5) session.write("\033[0n");
                break;
            case 'c': session.write("\033[?1;2c"); break;
            default: break;
        }
    }

    private void setMode(int mode, boolean on) {
        switch (mode) {
            case 1: cursorKeysApplication = on; break;
            case 25:
                if (cursorVisible != on) client.onTerminalCursorStateChange(on);
                cursorVisible = on;
                break;
            case 47: case 1047: case 1049: {
                TerminalBuffer next = on ? altBuffer : mainBuffer;
                if (next == screen) break;
                if (on) saveCursor();
                screen = next;
                if (on) for (int row = 0; row < mRows; row++) screen.erase(row, 0, mColumns, TextStyle.NORMAL);
                else restoreCursor();
                break;
            }
            case 1000: case 1002: case 1003: mouseTracking = on ? mode : 0; break;
            case 1006: mouseSgr = on; break;
            case 2004: bracketedPaste = on; break;
            default: break;
        }
    }

    private void selectGraphicRendition() {
        for (int i = 0; i < Math.max(1, args.length); i++) {
            int code = arg(i, 0);
            if (code == 0) {
                foreColor = TextStyle.COLOR_INDEX_FOREGROUND;
                backColor = TextStyle.COLOR_INDEX_BACKGROUND;
                effect = 0;
            } else if (code == 1) effect |= TextStyle.CHARACTER_ATTRIBUTE_BOLD;
            else if (code == 2) effect |= TextStyle.CHARACTER_ATTRIBUTE_DIM;
            else if (code == 3) effect |= TextStyle.CHARACTER_ATTRIBUTE_ITALIC;
            else if (code == 4) effect |= TextStyle.CHARACTER_ATTRIBUTE_UNDERLINE;
            else if (code == 7) effect |= TextStyle.CHARACTER_ATTRIBUTE_INVERSE;
            else if (code == 8) effect |= TextStyle.CHARACTER_ATTRIBUTE_INVISIBLE;
            else if (code == 9) effect |= TextStyle.CHARACTER_ATTRIBUTE_STRIKETHROUGH;
            else if (code == 22) effect &= ~(TextStyle.CHARACTER_ATTRIBUTE_BOLD | TextStyle.CHARACTER_ATTRIBUTE_DIM);
            else if (code == 23) effect &= ~TextStyle.CHARACTER_ATTRIBUTE_ITALIC;
            else if (code == 24) effect &= ~TextStyle.CHARACTER_ATTRIBUTE_UNDERLINE;
            else if (code == 27) effect &= ~TextStyle.CHARACTER_ATTRIBUTE_INVERSE;
            else if (code == 28) effect &= ~TextStyle.CHARACTER_ATTRIBUTE_INVISIBLE;
            else if (code == 29) effect &= ~TextStyle.CHARACTER_ATTRIBUTE_STRIKETHROUGH;
            else if (code >= 30 && code <= 37) foreColor = code - 30;
            else if (code == 39) foreColor = TextStyle.COLOR_INDEX_FOREGROUND;
            else if (code >= 40 && code <= 47) backColor = code - 40;
            else if (code == 49) backColor = TextStyle.COLOR_INDEX_BACKGROUND;
            else if (code >= 90 && code <= 97) foreColor = code - 90 + 8;
            else if (code >= 100 && code <= 107) backColor = code - 100 + 8;
            else if (code == 38 || code == 48) {
                // 38;5;n picks from the 256-colour table; 38;2;r;g;b takes the nearest cube colour.
                int color;
                if (arg(i + 1, 0) == 5) {
                    color = Math.min(255, arg(i + 2, 0));
                    i += 2;
                } else if (arg(i + 1, 0) == 2) {
                    // Termux keeps 24-bit colours as full RGB values in the style, whereas this
                    // stub rounds each component to 0..5 and picks a cube entry. For example,
                    // 255;128;0 gives components 5, 3 and 0, so the colour is 16+180+18+0=214.
                    color = 16 + 36 * cube(arg(i + 2, 0)) + 6 * cube(arg(i + 3, 0)) + cube(arg(i + 4, 0));
                    i += 4;
                } else {
                    return;
                }
                if (code == 38) foreColor = color;
                else backColor = color;
            }
        }
    }

    private static int cube(int component) {
        return Math.round(Math.min(255, component) * 5 / 255f);
    }

    private void osc() {
        String text = sequence.toString();
        int separator = text.indexOf(';');
        if (separator < 0) return;
        String code = text.substring(0, separator);
        // Only titles are handled, whereas Termux also acts on other OSC codes such as 4 (palette
        // colours) and 52 (clipboard), which this stub reads and drops.
        if (code.equals("0") || code.equals("2")) {
            String old = title;
            title = text.substring(separator + 1);
            session.titleChanged(old, title);
        }
    }
}
