package com.evratra.rembrowse.engine

import android.text.Selection
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputConnectionWrapper
import android.view.inputmethod.TextAttribute
import kotlin.math.max
import kotlin.math.min

/**
 * Tracks whether the IME has uncommitted composing text, exposed as [composing].
 */
class ComposingAwareInputConnection(
    private val target: InputConnection,
) : InputConnectionWrapper(target, true) {

    /**
     * Volatile, so a read on another thread sees the latest write.
     */
    @Volatile
    var composing: Boolean = false
        private set

    override fun setComposingText(text: CharSequence?, newCursorPosition: Int): Boolean {
        // Only the first non-empty composition looks at the selection; while composing, new text
        // replaces the composing span instead.
        val selectedText = if (!composing && !text.isNullOrEmpty()) {
            // A new composition over a selection: the selection is deleted first, in the same
            // batch edit, so the composing text takes its place.
            getSelectedText(/* flags = */ 0)
                ?.takeIf { it.isNotEmpty() }
        } else {
            null
        }
        val replacesSelection = selectedText != null

        // The batch ends in finally, so the deletion and the composing text reach the editor as
        // one edit even when a call throws.
        if (replacesSelection) beginBatchEdit()
        return try {
            if (replacesSelection) {
                super.commitText("", 1)
            }
            // Null or empty composing text counts as no composition.
            composing = text.isNullOrEmpty().not()
            super.setComposingText(text, newCursorPosition)
        } finally {
            if (replacesSelection) endBatchEdit()
        }
    }

    override fun setComposingText(text: CharSequence, newCursorPosition: Int, textAttribute: TextAttribute?): Boolean {
        // Same rule as the other overload; here text can't be null.
        val selectedText = if (!composing && text.isNotEmpty()) {
            getSelectedText(/* flags = */ 0)
                ?.takeIf { it.isNotEmpty() }
        } else {
            null
        }
        val replacesSelection = selectedText != null

        if (replacesSelection) beginBatchEdit()
        return try {
            if (replacesSelection) {
                super.commitText("", 1)
            }
            composing = text.isNotEmpty()
            super.setComposingText(text, newCursorPosition, textAttribute)
        } finally {
            if (replacesSelection) endBatchEdit()
        }
    }

    override fun setComposingRegion(start: Int, end: Int): Boolean {
        // An empty region, start equal to end, means nothing is composing.
        composing = start != end
        return super.setComposingRegion(start, end)
    }

    override fun setComposingRegion(start: Int, end: Int, textAttribute: TextAttribute?): Boolean {
        composing = start != end
        return super.setComposingRegion(start, end, textAttribute)
    }

    override fun finishComposingText(): Boolean {
        composing = false
        return super.finishComposingText()
    }

    override fun commitText(text: CharSequence?, newCursorPosition: Int): Boolean {
        // With a selection and no composing span, the committed text replaces the selection
        // directly; otherwise the normal commit runs.
        composing = false
        // When replaceSelection declines, the normal commit runs. Composing is cleared either way.
        return replaceSelection(text, newCursorPosition) ||
            super.commitText(text, newCursorPosition)
    }

    override fun commitText(
        text: CharSequence,
        newCursorPosition: Int,
        textAttribute: TextAttribute?
    ): Boolean {
        composing = false
        return replaceSelection(text, newCursorPosition) ||
            super.commitText(text, newCursorPosition, textAttribute)
    }

    private fun replaceSelection(text: CharSequence?, newCursorPosition: Int): Boolean {
        // Only a non-empty commit that leaves the cursor after the text is handled here.
        if (text.isNullOrEmpty() || newCursorPosition != 1) return false

        // Only a BaseInputConnection exposes the Editable; any other target keeps the normal
        // commit.
        val connection = target as? BaseInputConnection ?: return false
        val editable = connection.editable ?: return false
        // A composing span keeps the normal commit path.
        if (BaseInputConnection.getComposingSpanStart(editable) >= 0) return false

        val selectionStart = Selection.getSelectionStart(editable)
        val selectionEnd = Selection.getSelectionEnd(editable)
        if (selectionStart < 0 || selectionEnd < 0 || selectionStart == selectionEnd) return false

        // The selection can run backwards. Example: start 8, end 3 gives the range 3..8.
        val start = min(selectionStart, selectionEnd)
        val end = max(selectionStart, selectionEnd)
        // A selection past the text's end is left to the normal commit.
        if (end > editable.length) return false

        beginBatchEdit()
        return try {
            // Collapse the selection to its end before replacing the selected range.
            Selection.setSelection(editable, end)
            editable.replace(start, end, text)
            // True tells commitText the commit is done, so super is skipped.
            true
        } finally {
            endBatchEdit()
        }
    }
}
