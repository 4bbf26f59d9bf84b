package com.evratra.rembrowse.terminal

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.text.InputType
import android.view.InputDevice
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.PointerIcon
import android.view.View
import android.view.ViewConfiguration
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager
import com.evratra.rembrowse.R
import com.evratra.rembrowse.model.TerminalCursorStyle
import com.evratra.rembrowse.model.TerminalFont
import com.evratra.rembrowse.model.TerminalThemePreset
import com.termux.terminal.KeyHandler
import com.termux.terminal.TerminalEmulator
import com.termux.terminal.TextStyle
import com.termux.terminal.WcWidth
import com.termux.view.TerminalRenderer
import java.nio.charset.StandardCharsets
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sign

/**
 * Draws a [TerminalConnection]'s emulator and turns keys, IME text, touch and mouse input
 * into terminal input.
 */
@SuppressLint("ViewConstructor")
class TerminalScreenView(context: Context) : View(context) {

    var connection: TerminalConnection? = null
        set(value) {
            if (field == value) return
            // The old connection must stop calling into this view before the new one is wired up.
            field?.setOnScreenChanged(null)
            field = value
            topRow = 0
            selection = null
            // Lines scrolled before this view took the connection must not shift the fresh topRow
            // on the first update.
            value?.emulator?.clearScrollCounter()
            value?.applyTheme()
            value?.setCursorStyle(cursorStyle.emulatorStyle)
            resetLine()
            // Registered after topRow, selection and the line copy are reset, so the first update
            // sees the new state.
            value?.setOnScreenChanged { onScreenUpdated() }
            updateSize()
            invalidate()
        }

    /** Called with a typed command line when Enter sends it and the shell had echoed it. */
    var onCommandRun: ((String) -> Unit)? = null
    var suggest: ((String) -> String?)? = null
        set(value) {
            field = value
            // A new provider is asked at once for the current line.
            updateSuggestion()
        }
    /** Called when Enter is pressed on a disconnected terminal. */
    var onReconnectRequested: (() -> Unit)? = null
    /** A secondary mouse click outside mouse tracking, with its position in the view. */
    var onContextMenu: ((Float, Float) -> Unit)? = null
    /** True while chrome above the view owns the pointer; the view then resolves no icon. */
    var chromeHasPointer: () -> Boolean = { false }

    var topRow = 0
        private set

    var selection: TerminalSelection? = null
        private set

    /**
     * The viewport's text size, in pixels. Setting it rebuilds [renderer] and [ghostPaint]
     * for the new size and resizes the connection.
     */
    var textSizePx = resources.displayMetrics.scaledDensity * 14f
        set(value) {
            if (field == value) return
            field = value
            // The renderer holds the font size, so it is rebuilt, and the cell size and grid size
            // change with it.
            renderer = TerminalRenderer(value.roundToInt(), typeface)
            ghostPaint.textSize = value
            updateSize()
            invalidate()
        }

    private var font = TerminalFont.DEFAULT
    private var cursorStyle = TerminalCursorStyle.DEFAULT
    private var typeface: Typeface = typefaceFor(TerminalFont.DEFAULT)

    /** Local copy of the command line being typed, used for suggestions. */
    private val typedLine = StringBuilder()
    /** False once input the copy can't follow (control characters, pastes) was sent. */
    private var lineFollowed = true
    var suggestion: String? = null
        private set

    private val ghostPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val hintPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private var renderer = TerminalRenderer(textSizePx.roundToInt(), typeface)
    private val insetX = (16 * resources.displayMetrics.density).roundToInt()
    private val insetY = (12 * resources.displayMetrics.density).roundToInt()
    private val deadKey = DeadKey()
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var lastTouchY = 0f
    private var touchDownY = 0f
    private var scrollRemainder = 0f
    private var touchMoved = false
    /** True while a button press was reported to a mouse-tracking program. */
    private var mousePressedForProgram = false
    private var selectionAnchor: Cell? = null
    private var lastClickAt = 0L
    private var lastClickCell: Cell? = null
    private var clickCount = 0

    init {
        isFocusable = true
        isFocusableInTouchMode = true
        // Colors must be in place before the first draw.
        TerminalTheme.ensureApplied()
        ghostPaint.typeface = typeface
    }

    /** Applies theme, font and cursor style to the view and its connection. */
    fun setAppearance(theme: TerminalThemePreset, defaultCursor: Int, font: TerminalFont, cursorStyle: TerminalCursorStyle) {
        TerminalTheme.apply(theme, defaultCursor)
        connection?.applyTheme()

        if (font != this.font) {
            this.font = font
            typeface = typefaceFor(font)
            renderer = TerminalRenderer(textSizePx.roundToInt(), typeface)
            ghostPaint.typeface = typeface
            updateSize()
        }
        this.cursorStyle = cursorStyle
        connection?.setCursorStyle(cursorStyle.emulatorStyle)
        invalidate()
    }

    private fun typefaceFor(font: TerminalFont): Typeface {
        val resource = when (font) {
            TerminalFont.SYSTEM -> return Typeface.MONOSPACE
            TerminalFont.JETBRAINS_MONO -> R.font.jetbrains_mono
            TerminalFont.FIRA_MONO -> R.font.fira_mono
        }
        // A font that fails to load falls back to monospace.
        return runCatching { resources.getFont(resource) }.getOrNull() ?: Typeface.MONOSPACE
    }

    val hasSelection: Boolean
        get() = selection != null

    /** Pixels can only be turned into cells once the renderer reports positive metrics. */
    private val hasFontMetrics: Boolean
        get() = renderer.fontWidth > 0f && renderer.fontLineSpacing > 0

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateSize()
    }

    private fun updateSize() {
        val connection = connection ?: return
        val availableWidth = width - 2 * insetX
        val availableHeight = height - 2 * insetY
        // Before layout, or before the font has metrics, no grid size can be computed.
        if (availableWidth <= 0 || availableHeight <= 0 || !hasFontMetrics) return

        // At least 4 columns. 936 px available with 18 px cells gives 52 columns.
        val columns = max(4, (availableWidth / renderer.fontWidth).toInt())
        // At least 4 rows. fontLineSpacingAndAscent is subtracted once, the same offset cellAt
        // removes: (1176 - 30) / 36 = 31 rows.
        val rows = max(4, (availableHeight - renderer.fontLineSpacingAndAscent) / renderer.fontLineSpacing)

        if (columns != connection.emulator.mColumns || rows != connection.emulator.mRows) {
            // A new grid size invalidates the selection's cell coordinates.
            selection = null
            selectionAnchor = null
        }

        // clampTopRow follows the resize because the history length may change with it.
        connection.resize(columns, rows, renderer.fontWidth.roundToInt(), renderer.fontLineSpacing)
        clampTopRow()
    }

    override fun onDraw(canvas: Canvas) {
        val connection = connection
        canvas.save()
        canvas.clipRect(0, 0, width, height)

        val background = connection?.emulator?.mColors?.mCurrentColors?.get(TextStyle.COLOR_INDEX_BACKGROUND)
            ?: TerminalTheme.BACKGROUND
        canvas.drawColor(background)

        if (connection == null || !connection.hasOutput) {
            canvas.restore()
            return
        }

        // cellAt subtracts the same insets when mapping pixels back to cells.
        canvas.translate(insetX.toFloat(), insetY.toFloat())
        val range = selection?.normalized()
        renderer.render(
            connection.emulator, canvas, topRow,
            range?.startRow ?: -1, range?.endRow ?: -1,
            range?.startColumn ?: -1, range?.endColumn ?: -1,
        )
        drawSuggestion(canvas, connection.emulator)
        canvas.restore()
    }

    /** Draws the untyped rest of [suggestion] faded after the cursor, plus an accept hint. */
    private fun drawSuggestion(canvas: Canvas, emulator: TerminalEmulator) {
        val suggestion = suggestion ?: return
        // Ghost text is only drawn on the live screen of a focused view.
        if (topRow != 0 || !hasFocus() || !hasFontMetrics) return

        val remaining = emulator.mColumns - emulator.cursorCol
        if (remaining <= 0) return
        // updateSuggestion only keeps a suggestion that starts with typedLine and is longer than
        // it, so this is the untyped tail.
        val (text, cells) = fitToCells(suggestion.substring(typedLine.length), remaining)
        if (text.isEmpty()) return

        val colors = emulator.mColors.mCurrentColors
        val foreground = colors[TextStyle.COLOR_INDEX_FOREGROUND]
        val background = colors[TextStyle.COLOR_INDEX_BACKGROUND]
        val cellHeight = renderer.fontLineSpacing.toFloat()
        val left = emulator.cursorCol * renderer.fontWidth
        val baseline = (emulator.cursorRow + 1) * cellHeight

        ghostPaint.textSize = textSizePx
        ghostPaint.color = withAlpha(foreground, TerminalTheme.current.ghostAlpha)
        canvas.drawText(text, left, baseline, ghostPaint)

        // Under a visible block cursor, redraw the first glyph in the background color so it
        // stays readable on the cursor.
        if (emulator.cursorStyle == TerminalEmulator.TERMINAL_CURSOR_STYLE_BLOCK &&
            emulator.shouldCursorBeVisible()
        ) {
            // Forced opaque, so the glyph fully covers the cursor color.
            ghostPaint.color = background or 0xFF_00_00_00.toInt()
            // Only the first code point is redrawn, which may be a surrogate pair, because only
            // that cell sits under the cursor.
            canvas.drawText(text.substring(0, Character.charCount(text.codePointAt(0))), left, baseline, ghostPaint)
        }

        drawAcceptHint(canvas, emulator, text, cells, foreground, left)
    }

    /**
     * Draws a "Tab" chip after the ghost text. Skipped for fewer than three characters, while
     * a selection exists, or when the chip would run past the end of the row.
     */
    private fun drawAcceptHint(
        canvas: Canvas,
        emulator: TerminalEmulator,
        text: String,
        ghostCells: Int,
        foreground: Int,
        left: Float,
    ) {
        val label = "Tab"
        // The chip starts one and a half cells after the ghost text. With 5 ghost cells it begins
        // 6.5 cells right of the cursor.
        val gap = ghostCells + 1.5f
        if (text.codePointCount(0, text.length) < 3 || selection != null) return

        hintPaint.typeface = typeface
        hintPaint.textSize = textSizePx * 0.78f
        val padding = renderer.fontWidth * 0.6f
        val chipLeft = left + gap * renderer.fontWidth
        val chipRight = chipLeft + padding * 2 + hintPaint.measureText(label)
        if (chipRight > emulator.mColumns * renderer.fontWidth) return

        val chipHeight = renderer.fontLineSpacing * 0.78f
        val chipTop = (emulator.cursorRow + 0.5f) * renderer.fontLineSpacing +
            renderer.fontLineSpacingAndAscent - chipHeight / 2f
        val radius = 4 * resources.displayMetrics.density
        hintPaint.style = Paint.Style.FILL
        hintPaint.color = withAlpha(foreground, 20)
        canvas.drawRoundRect(chipLeft, chipTop, chipRight, chipTop + chipHeight, radius, radius, hintPaint)
        hintPaint.style = Paint.Style.STROKE
        hintPaint.strokeWidth = resources.displayMetrics.density
        hintPaint.color = withAlpha(foreground, 64)
        canvas.drawRoundRect(chipLeft, chipTop, chipRight, chipTop + chipHeight, radius, radius, hintPaint)

        hintPaint.style = Paint.Style.FILL
        hintPaint.color = withAlpha(foreground, 0xB3)
        // ascent is negative and descent positive, so this centers the label vertically in the
        // chip.
        val baseline = chipTop + chipHeight / 2f - (hintPaint.fontMetrics.ascent + hintPaint.fontMetrics.descent) / 2f
        canvas.drawText(label, chipLeft + padding, baseline, hintPaint)
    }

    /** The longest prefix of [text] at most [maxCells] wide, and its width. */
    private fun fitToCells(text: String, maxCells: Int): Pair<String, Int> {
        var index = 0
        var cells = 0
        while (index < text.length) {
            val point = text.codePointAt(index)
            // WcWidth is negative for control characters. Those take no cells here.
            val width = WcWidth.width(point).coerceAtLeast(0)
            // A wide character that would not fit is left out whole rather than split. With 3
            // cells, "a漢b" yields "a漢" and 3.
            if (cells + width > maxCells) break
            cells += width
            index += Character.charCount(point)
        }
        return text.substring(0, index) to cells
    }

    /** Called after the emulator has processed output. */
    internal fun onScreenUpdated() {
        val emulator = connection?.emulator ?: return
        val scrolled = emulator.scrollCounter
        if (scrolled != 0) {
            // Keep a scrolled-back view and the selection on the same content as new lines
            // push it up.
            if (topRow < 0) topRow -= scrolled
            selection = selection?.shiftedUp(scrolled)
            // Cleared once applied, so the next update does not shift by the same lines again.
            emulator.clearScrollCounter()
        }
        clampTopRow()
        updateSuggestion()
        invalidate()
    }

    private fun clampTopRow() {
        val emulator = connection?.emulator ?: return
        // topRow runs from -activeTranscriptRows (oldest history line) to 0 (live screen).
        topRow = topRow.coerceIn(-emulator.screen.activeTranscriptRows, 0)
    }

    override fun onCheckIsTextEditor(): Boolean = true

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection {
        // A visible-password text field asks the keyboard for plain, uncorrected characters.
        outAttrs.inputType = InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or
            InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_FULLSCREEN or
            EditorInfo.IME_FLAG_NO_EXTRACT_UI

        return object : BaseInputConnection(this, true) {
            override fun commitText(text: CharSequence, newCursorPosition: Int): Boolean {
                // The editable is drained and cleared after every commit, so IME text never builds
                // up in it.
                super.commitText(text, newCursorPosition)
                sendEditable()
                return true
            }

            override fun finishComposingText(): Boolean {
                super.finishComposingText()
                sendEditable()
                return true
            }

            override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean {
                // IME deletions reach the shell as DEL bytes, at most 64 of them.
                repeat(beforeLength.coerceAtMost(64)) { sendToShell("\u007F") }
                return super.deleteSurroundingText(beforeLength, afterLength)
            }

            private fun sendEditable() {
                val editable = editable ?: return
                val committed = editable.toString()
                editable.clear()
                when {
                    committed.isEmpty() -> Unit
                    // A lone newline from the IME is Enter, which the shell expects as CR.
                    committed == "\n" -> sendToShell("\r")
                    // Multi-line or control text goes through the paste path.
                    committed.any { it == '\n' || it == '\r' || it.isISOControl() } -> pasteText(committed)
                    else -> sendToShell(committed)
                }
            }
        }
    }

    // ---------- Input ----------

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val connection = connection ?: return super.onKeyDown(keyCode, event)

        // Shortcuts are checked first, so copy, paste and paging still work while disconnected.
        if (handleViewShortcut(keyCode, event)) return true

        // Back and other system keys, except Enter, go to the platform.
        if (keyCode == KeyEvent.KEYCODE_BACK || (event.isSystem && keyCode != KeyEvent.KEYCODE_ENTER)) {
            return super.onKeyDown(keyCode, event)
        }

        if (!connection.isConnected) {
            if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                // Only a Disconnected status asks to reconnect. Enter in any other unconnected
                // state is swallowed.
                if (connection.status.value is TerminalStatus.Disconnected) {
                    onReconnectRequested?.invoke()
                }
                return true
            }
            return super.onKeyDown(keyCode, event)
        }

        // Unmodified Tab or Right accepts a shown suggestion.
        val bare = !event.isCtrlPressed && !event.isAltPressed && !event.isShiftPressed && !event.isMetaPressed
        // Only a suggestion drawn on the live screen is accepted. Otherwise the key falls through
        // to encodeKey.
        if (bare && (keyCode == KeyEvent.KEYCODE_TAB || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) && topRow == 0 && acceptSuggestion()) {
            return true
        }

        val sequence = encodeKey(keyCode, event, connection.emulator, deadKey)
            ?: return super.onKeyDown(keyCode, event)
        // An empty sequence means a dead key was consumed. Nothing is sent, but the key counts as
        // handled.
        if (sequence.isNotEmpty()) sendToShell(sequence)
        return true
    }

    /**
     * Accept the whole gray text: its tail is sent as if typed, so the shell echoes it and the
     * local line copy follows it the same way as typed text.
     */
    fun acceptSuggestion(): Boolean {
        val tail = suggestion?.substring(typedLine.length) ?: return false
        // Goes through sendToShell, so followTyped extends typedLine with the tail.
        sendToShell(tail)
        return true
    }

    /** The local command line follows what the user types until input it can't follow. */
    private fun followTyped(text: String) {
        for (ch in text) {
            when {
                ch == '\r' -> {
                    val line = typedLine.toString()
                    val emulator = connection?.emulator
                    // Report only lines the shell echoed, outside full-screen programs.
                    val echoed = emulator != null && !emulator.isAlternateBufferActive &&
                        echoedAtCursor(emulator, line, allowedTail = 3)
                    if (lineFollowed && line.isNotBlank() && echoed) onCommandRun?.invoke(line)
                    resetLine()
                }
                ch == '\u007f' || ch == '\b' -> {
                    // Removes the whole last code point, including both halves of a surrogate
                    // pair.
                    if (typedLine.isNotEmpty()) typedLine.delete(typedLine.length - Character.charCount(Character.codePointBefore(typedLine, typedLine.length)), typedLine.length)
                }
                ch == '\u0015' || ch == '\u0003' -> resetLine() // ^U kills the line, ^C the command
                ch.isISOControl() -> lineFollowed = false       // other control input stops line tracking
                // Once following stops, printable input is ignored until CR, ^U or ^C resets the
                // line.
                lineFollowed -> typedLine.append(ch)
            }
        }
    }

    private fun resetLine() {
        typedLine.clear()
        lineFollowed = true
        if (suggestion != null) {
            suggestion = null
            invalidate()
        }
    }

    /** Asks [suggest] for a completion of the typed line. */
    private fun updateSuggestion() {
        val suggest = suggest
        val emulator = connection?.emulator
        var next: String? = null
        // Only while the shell has echoed the typed line at the cursor.
        if (suggest != null && emulator != null && lineFollowed && typedLine.isNotEmpty() &&
            !emulator.isAlternateBufferActive && echoedAtCursor(emulator, typedLine.toString())
        ) {
            next = suggest(typedLine.toString())?.takeIf {
                // Must extend the typed line, never just repeat or replace it.
                it.length > typedLine.length && it.startsWith(typedLine)
            }
        }
        if (next != suggestion) {
            suggestion = next
            invalidate()
        }
    }

    /**
     * True when the cursor's row ends with the typed [expected] text left of the cursor and
     * holds only blanks after it.
     *
     * [allowedTail] lets up to that many trailing characters of [expected] be missing, while
     * at least three characters (or all of a shorter text) must match.
     */
    private fun echoedAtCursor(emulator: TerminalEmulator, expected: String, allowedTail: Int = 0): Boolean {
        val row = emulator.cursorRow
        val column = emulator.cursorCol
        // Column 0 means nothing was echoed before the cursor.
        if (column <= 0) return false
        // Text after the cursor means it is not at the end of an input line.
        val afterCursor = if (column < emulator.mColumns) {
            emulator.screen.getSelectedText(column, row, emulator.mColumns - 1, row)
        } else {
            ""
        }
        if (afterCursor.isNotBlank()) return false
        val lineStart = emulator.screen.getSelectedText(0, row, column - 1, row)
        val echoed = lineStart.trimEnd()
        // Try the full text first, then shorter prefixes.
        for (dropped in expected.length downTo max(expected.length - allowedTail, minOf(expected.length, 3))) {
            // echoed is right-trimmed, so trailing spaces in the typed text are dropped before
            // matching too.
            val head = expected.substring(0, dropped).trimEnd()
            if (head.isNotEmpty() && echoed.endsWith(head)) return true
        }
        return false
    }

    /** View-level shortcuts: copy, paste and history paging. True when the key was used. */
    private fun handleViewShortcut(keyCode: Int, event: KeyEvent): Boolean {
        val ctrl = event.isCtrlPressed
        val shift = event.isShiftPressed
        val ctrlShift = ctrl && shift && !event.isAltPressed
        val connection = connection
        return when {
            ctrlShift && keyCode == KeyEvent.KEYCODE_C -> {
                copySelection()
                true
            }
            (ctrlShift && keyCode == KeyEvent.KEYCODE_V) || (shift && !ctrl && keyCode == KeyEvent.KEYCODE_INSERT) -> {
                paste()
                true
            }
            // Shift+PageUp/Down page through the history.
            shift && !ctrl && keyCode == KeyEvent.KEYCODE_PAGE_UP -> {
                scrollHistory(-(connection?.emulator?.mRows ?: 1))
                true
            }
            shift && !ctrl && keyCode == KeyEvent.KEYCODE_PAGE_DOWN -> {
                scrollHistory(connection?.emulator?.mRows ?: 1)
                true
            }
            else -> false
        }
    }

    private fun sendToShell(text: String) {
        val connection = connection ?: return
        if (!connection.isConnected) return
        // Typing returns to the live screen and drops any selection.
        if (topRow != 0 || selection != null) {
            topRow = 0
            selection = null
            invalidate()
        }
        // The line copy is updated before the bytes go out. The echo usually arrives later, and
        // onScreenUpdated checks the suggestion again.
        followTyped(text)
        connection.sendInput(text.toByteArray(StandardCharsets.UTF_8))
        updateSuggestion()
    }

    // ---------- Touch ----------

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val connection = connection ?: return false
        // Both the source and the tool type must be mouse. Other pointers take the finger path.
        if (event.isFromSource(InputDevice.SOURCE_MOUSE) && event.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE) {
            return onMouseEvent(event, connection.emulator)
        }
        if (onFingerEvent(event)) performClick()
        return true
    }

    private fun onMouseEvent(event: MotionEvent, emulator: TerminalEmulator): Boolean {
        val cell = cellAt(event.x, event.y)
        // A program with mouse tracking on gets the buttons, unless Shift is held.
        val trackMouse = emulator.isMouseTrackingActive && (event.metaState and KeyEvent.META_SHIFT_ON) == 0
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                requestFocus()
                val secondary = (event.buttonState and MotionEvent.BUTTON_SECONDARY) != 0
                when {
                    trackMouse -> {
                        mousePressedForProgram = true
                        emulator.sendMouseEvent(
                            // 2 is the right button in the xterm mouse protocol.
                            if (secondary) 2 else TerminalEmulator.MOUSE_LEFT_BUTTON,
                            cell.column + 1, cell.row - topRow + 1, true,
                        )
                    }
                    // Without mouse tracking, a right click opens the view's context menu.
                    secondary -> onContextMenu?.invoke(event.x, event.y)
                    else -> startSelection(cell, event.eventTime)
                }
            }
            MotionEvent.ACTION_MOVE -> when {
                mousePressedForProgram -> emulator.sendMouseEvent(
                    // Left button held while moving.
                    TerminalEmulator.MOUSE_LEFT_BUTTON_MOVED, cell.column + 1, cell.row - topRow + 1, true,
                )
                selectionAnchor != null -> extendSelection(cell)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (mousePressedForProgram) {
                    mousePressedForProgram = false
                    // The release is always reported as the left button, even after a secondary
                    // press.
                    emulator.sendMouseEvent(TerminalEmulator.MOUSE_LEFT_BUTTON, cell.column + 1, cell.row - topRow + 1, false)
                }
                selectionAnchor = null
            }
        }
        return true
    }

    private fun startSelection(cell: Cell, at: Long) {
        // A click up to one column away on the same row still counts toward a double click.
        val sameSpot = lastClickCell?.let { it.row == cell.row && abs(it.column - cell.column) <= 1 } == true
        // A third click or more within the timeout keeps selecting the whole line.
        clickCount = if (sameSpot && at - lastClickAt <= ViewConfiguration.getDoubleTapTimeout()) clickCount + 1 else 1
        lastClickAt = at
        lastClickCell = cell

        selection = when (clickCount) {
            1 -> null
            2 -> wordAt(cell)
            else -> lineAt(cell)
        }
        // Only a single click sets an anchor, so word and line selections are not extended by
        // dragging.
        selectionAnchor = if (clickCount == 1) cell else null
        invalidate()
    }

    private fun extendSelection(cell: Cell) {
        val anchor = selectionAnchor ?: return
        // The corners may be in any order. normalized() orders them where the selection is used.
        selection = TerminalSelection(anchor.column, anchor.row, cell.column, cell.row)
        invalidate()
    }

    /** Returns true once a still tap should be reported as a click. */
    private fun onFingerEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastTouchY = event.y
                touchDownY = event.y
                scrollRemainder = 0f
                touchMoved = false
            }
            MotionEvent.ACTION_MOVE -> {
                val dy = lastTouchY - event.y
                lastTouchY = event.y
                if (abs(event.y - touchDownY) > touchSlop) touchMoved = true
                scrollRemainder += dy
                // Sub-line finger movement is kept in scrollRemainder. With 36 px lines, 80 px
                // scrolls 2 lines and leaves 8 px for the next move. A finger moving up gives a
                // positive dy, which scrolls toward the live screen.
                val lines = if (hasFontMetrics) (scrollRemainder / renderer.fontLineSpacing).toInt() else 0
                if (lines != 0) {
                    scrollRemainder -= lines * renderer.fontLineSpacing
                    scrollBy(lines)
                }
            }
            // Only a still tap from a touchscreen counts as a click.
            MotionEvent.ACTION_UP -> return !touchMoved && event.isFromSource(InputDevice.SOURCE_TOUCHSCREEN)
        }
        return false
    }

    override fun performClick(): Boolean {
        super.performClick()
        // Take focus and show the soft keyboard.
        requestFocus()
        context.getSystemService(InputMethodManager::class.java)
            ?.showSoftInput(this, 0)
        return true
    }

    override fun onGenericMotionEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_SCROLL && event.isFromSource(InputDevice.SOURCE_CLASS_POINTER)) {
            val notches = event.getAxisValue(MotionEvent.AXIS_VSCROLL)
            if (notches != 0f) {
                // Each wheel notch scrolls three lines. A fraction that rounds to zero still
                // scrolls one line its way, so 0.1 notch becomes one line. AXIS_VSCROLL is
                // positive for scrolling up, so the sign is flipped and up moves toward history.
                scrollBy(-(notches * 3).roundToInt().let { if (it == 0) notches.sign.toInt() else it })
                return true
            }
        }
        return super.onGenericMotionEvent(event)
    }

    /**
     * No icon while chrome owns the pointer, the default icon while a program tracks the
     * mouse, and the text cursor otherwise.
     */
    override fun onResolvePointerIcon(event: MotionEvent, pointerIndex: Int): PointerIcon? {
        if (chromeHasPointer()) return null
        val connection = connection
        return if (connection?.emulator?.isMouseTrackingActive == true) {
            super.onResolvePointerIcon(event, pointerIndex)
        } else {
            PointerIcon.getSystemIcon(context, PointerIcon.TYPE_TEXT)
        }
    }

    /** Scroll the way the program asked for; history only when it asked for none. */
    fun scrollBy(lines: Int) {
        val emulator = connection?.emulator ?: return
        when {
            emulator.isMouseTrackingActive -> {
                val button = if (lines < 0) TerminalEmulator.MOUSE_WHEELUP_BUTTON else TerminalEmulator.MOUSE_WHEELDOWN_BUTTON
                // Wheel reports carry the fixed position 1,1, one per line.
                repeat(abs(lines)) { emulator.sendMouseEvent(button, 1, 1, true) }
            }
            emulator.isAlternateBufferActive -> {
                // The alternate screen has no history: scrolling there sends arrow keys.
                val arrow = if (lines < 0) KeyEvent.KEYCODE_DPAD_UP else KeyEvent.KEYCODE_DPAD_DOWN
                val key = KeyHandler.getCode(arrow, 0, emulator.isCursorKeysApplicationMode, emulator.isKeypadApplicationMode)
                if (key != null && connection?.isConnected == true) repeat(abs(lines)) { connection?.sendInput(key) }
            }
            else -> scrollHistory(lines)
        }
    }

    private fun scrollHistory(lines: Int) {
        // Negative lines move into history, positive toward the live screen.
        topRow += lines
        clampTopRow()
        invalidate()
    }

    // ---------- Selection / clipboard ----------

    fun copySelection(): Boolean {
        val text = selectedText() ?: return false
        val clipboard = context.getSystemService(ClipboardManager::class.java)
        clipboard?.setPrimaryClip(ClipData.newPlainText("Terminal", text))
        return true
    }

    /** The selection's text, or null when there is none. */
    fun selectedText(): String? {
        val emulator = connection?.emulator ?: return null
        val range = selection?.normalized() ?: return null
        val text = emulator.screen.getSelectedText(range.startColumn, range.startRow, range.endColumn, range.endRow)
        return text.takeIf { it.isNotEmpty() }
    }

    fun paste() {
        val connection = connection
        if (connection == null || !connection.isConnected) return
        val clipboard = context.getSystemService(ClipboardManager::class.java)
            ?.primaryClip ?: return
        // All clip items are joined with no separator.
        val text = (0 until clipboard.itemCount).joinToString("") { clipboard.getItemAt(it).coerceToText(context).toString() }
        pasteText(text)
    }

    private fun pasteText(text: String) {
        val connection = connection ?: return
        if (!connection.isConnected || text.isEmpty()) return
        topRow = 0
        selection = null
        // Pasted text bypasses the local line copy, so it stops following the line.
        lineFollowed = false
        suggestion = null
        invalidate()
        connection.emulator.paste(text)
    }

    fun selectAll() {
        val emulator = connection?.emulator ?: return
        // Spans from the oldest history row, which is negative, to the last screen row.
        selection = TerminalSelection(0, -emulator.screen.activeTranscriptRows, emulator.mColumns - 1, emulator.mRows - 1)
        invalidate()
    }

    data class Cell(val column: Int, val row: Int)

    fun cellAt(x: Float, y: Float): Cell {
        val emulator = connection?.emulator
        val columns = emulator?.mColumns ?: 1
        val rows = emulator?.mRows ?: 1
        if (!hasFontMetrics) return Cell(0, topRow)
        val column = ((x - insetX) / renderer.fontWidth).toInt().coerceIn(0, columns - 1)
        val row = (((y - insetY - renderer.fontLineSpacingAndAscent) / renderer.fontLineSpacing).toInt())
            .coerceIn(0, rows - 1)
        /**
         * Adding topRow turns a screen row into a transcript row. Screen row 2 with topRow -10 is
         * row -8.
         */
        return Cell(column, row + topRow)
    }

    private fun cellText(column: Int, row: Int): String =
        connection?.emulator?.screen?.getSelectedText(column, row, column, row).orEmpty()

    private fun wordAt(cell: Cell): TerminalSelection? {
        val emulator = connection?.emulator ?: return null
        val columns = emulator.mColumns
        if (!isWordCell(cell, cell.column)) return null

        var start = cell.column
        // Grows left and right over adjacent word cells on the same row.
        while (start > 0 && isWordCell(cell, start - 1)) start--
        var end = cell.column
        while (end < columns - 1 && isWordCell(cell, end + 1)) end++
        return TerminalSelection(start, cell.row, end, cell.row)
    }

    private fun isWordCell(cell: Cell, column: Int): Boolean {
        val text = cellText(column, cell.row)
        // Blank cells, brackets, quotes and separators end a word.
        return text.isNotBlank() && text.none { it in "()[]{}<>\"'`|;," }
    }

    private fun lineAt(cell: Cell): TerminalSelection? {
        val emulator = connection?.emulator ?: return null
        return TerminalSelection(0, cell.row, emulator.mColumns - 1, cell.row)
    }

    /**
     * Replaces only the top byte. 0xB3 gives about 70% opacity, 20 is nearly transparent.
     */
    private fun withAlpha(color: Int, alpha: Int) = (color and 0x00FF_FFFF) or (alpha shl 24)

    companion object {
        /**
         * Encode a key press into the bytes a program on the other end expects.
         *
         * The emulator owns the modes (cursor-key and keypad application) that decide between
         * `ESC [ A` and `ESC O A`.
         *
         * Returns null when the key produces no character, and an empty string when it only
         * sets a dead key's accent.
         */
        fun encodeKey(keyCode: Int, event: KeyEvent, emulator: TerminalEmulator, deadKey: DeadKey): String? {
            var keyMod = 0
            if (event.isCtrlPressed) keyMod = keyMod or KeyHandler.KEYMOD_CTRL
            if (event.isAltPressed) keyMod = keyMod or KeyHandler.KEYMOD_ALT
            if (event.isShiftPressed) keyMod = keyMod or KeyHandler.KEYMOD_SHIFT
            if (event.isNumLockOn) keyMod = keyMod or KeyHandler.KEYMOD_NUM_LOCK

            val code = KeyHandler.getCode(
                keyCode, keyMod,
                emulator.isCursorKeysApplicationMode, emulator.isKeypadApplicationMode,
            )
            // KeyHandler covers special keys such as arrows and function keys. Printable keys fall
            // through to the character path.
            if (code != null) return code

            // Decides whether an ESC prefix is added.
            var altHandled = event.isAltPressed

            // Right Alt acts as AltGr: take its character, and let only left Alt add ESC.
            var unicodeChar = 0
            if ((event.metaState and KeyEvent.META_ALT_RIGHT_ON) != 0) {
                unicodeChar = event.getUnicodeChar(
                    event.metaState and (KeyEvent.META_META_MASK or KeyEvent.META_CTRL_MASK or KeyEvent.META_ALT_LEFT_ON).inv()
                )
                if (unicodeChar != 0) {
                    // With an AltGr character, only a held Left Alt still adds ESC.
                    altHandled = (event.metaState and KeyEvent.META_ALT_LEFT_ON) != 0
                }
            }
            if (unicodeChar == 0) {
                unicodeChar = event.getUnicodeChar(
                    event.metaState and (KeyEvent.META_META_MASK or KeyEvent.META_CTRL_MASK or KeyEvent.META_ALT_MASK).inv()
                )
            }

            if (unicodeChar == 0) return null

            if ((unicodeChar and KeyCharacterMap.COMBINING_ACCENT) != 0) {
                // A dead key only stores its accent. The next character combines with it.
                deadKey.accent = unicodeChar and KeyCharacterMap.COMBINING_ACCENT_MASK
                return ""
            }
            if (deadKey.accent != 0) {
                val combined = KeyCharacterMap.getDeadChar(deadKey.accent, unicodeChar)
                deadKey.accent = 0
                // A character that cannot take the accent is sent plain, and the accent is
                // dropped.
                if (combined != 0) unicodeChar = combined
            }

            return encodeCodePoint(unicodeChar, event.isCtrlPressed, altHandled)
        }

        /** Control mapping and ESC-prefixed ALT, the way every terminal does it. */
        fun encodeCodePoint(codePoint: Int, ctrl: Boolean, alt: Boolean): String {
            var char = codePoint
            if (ctrl) {
                char = when {
                    // Ctrl+letter maps to 1 through 26, so Ctrl+C is 3.
                    char in 'a'.code..'z'.code -> char - 'a'.code + 1
                    char in 'A'.code..'Z'.code -> char - 'A'.code + 1
                    // The digit rows follow the usual terminal mapping: Ctrl+2 is NUL, Ctrl+3 ESC,
                    // and Ctrl+8 or Ctrl+? DEL (127).
                    char == ' '.code || char == '2'.code || char == '@'.code -> 0
                    char == '['.code || char == '3'.code -> 27
                    char == '\\'.code || char == '4'.code -> 28
                    char == ']'.code || char == '5'.code -> 29
                    char == '^'.code || char == '6'.code -> 30
                    char == '_'.code || char == '7'.code || char == '/'.code -> 31
                    char == '8'.code || char == '?'.code -> 127
                    else -> char
                }
            }
            // toChars builds a surrogate pair for code points above the BMP.
            val body = String(Character.toChars(char))
            return if (alt) "\u001B$body" else body
        }
    }
}
