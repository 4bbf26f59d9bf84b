package com.evratra.rembrowse.ui.components

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

/** A run of line breaks together with the spaces and tabs around it. */
private val LineBreakRun = Regex("[ \\t]*[\\r\\n]+[ \\t]*")

/**
 * The run of letters and digits at [index] or just before it, or null when there is none.
 */
internal fun addressWordAt(text: String, index: Int): TextRange? {
    if (text.isEmpty()) return null
    // Any cursor position is accepted; indices past either end are clamped.
    val pivot = index.coerceIn(0, text.length)
    val alnum = { c: Char -> c.isLetterOrDigit() }
    val at = when {
        // The char at the cursor wins, then the one before it. In "ab cd" index 2 is a space, so
        // it yields 0..2.
        pivot < text.length && alnum(text[pivot]) -> pivot
        pivot > 0 && alnum(text[pivot - 1]) -> pivot - 1
        else -> return null
    }
    var start = at
    while (start > 0 && alnum(text[start - 1])) start--
    var end = at + 1
    while (end < text.length && alnum(text[end])) end++
    return TextRange(start, end)
}

/** The selected part of the text. */
internal fun TextFieldValue.selectedText(): String =
    text.substring(selection.min, selection.max)

/**
 * [insert] in place of the selection, with the cursor placed right after it.
 */
internal fun TextFieldValue.replaceSelection(insert: String): TextFieldValue {
    val lo = selection.min
    // Min and max keep a reversed selection replaced correctly.
    val newText = text.substring(0, lo) + insert + text.substring(selection.max)
    return TextFieldValue(newText, TextRange(lo + insert.length))
}

/**
 * [newText] with the selection kept: a select-all of the old text becomes a select-all of the
 * new one, any other selection is clamped into the new text.
 */
internal fun TextFieldValue.withTextKeepingSelection(newText: String): TextFieldValue {
    // Empty old text never counts as select-all, so its selection is clamped instead.
    val whole = text.isNotEmpty() && selection.min == 0 && selection.max == text.length
    // Each end is capped separately. A selection of 2..9 over new text of length 5 becomes 2..5.
    val kept = if (whole) TextRange(0, newText.length)
    else TextRange(selection.start.coerceAtMost(newText.length), selection.end.coerceAtMost(newText.length))
    return TextFieldValue(newText, kept)
}

/** Pasted text on one line: line breaks and the spaces around them are removed, then trimmed. */
internal fun pastedOnOneLine(text: String): String = LineBreakRun.replace(text, "").trim()
