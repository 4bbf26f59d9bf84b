package com.evratra.rembrowse.ui.components

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

// Escape or Ctrl+G closes the dialog, Enter navigates (Alt+Enter in a new tab),
// arrow keys move the highlighted suggestion with wrap-around.
internal fun handlePreviewKeyEvent(
  onDismiss: () -> Unit,
  onEnterTaken: () -> Unit,
  suggestions: List<String>,
  text: String,
  onNavigateInNewTab: (String) -> Unit,
  onNavigate: (String) -> Unit,
  highlighted: MutableIntState,
  keyEvent: KeyEvent,
): Boolean {
  val type = keyEvent.type
  // Only key-down is handled; key-up returns false and passes through unconsumed.
  if (!(type == KeyEventType.KeyDown)) {
    return false
  }
  val key = keyEvent.key
  var consumed = true
  val isEscape = key == Key.Escape
  if (isEscape) {
    onDismiss()
    return consumed
  }
  val isG = key == Key.G
  var isCtrlG = false
  if (isG) {
    if (keyEvent.isCtrlPressed) {
      isCtrlG = true
    }
  }
  if (isCtrlG) {
    onDismiss()
    return consumed
  }
  val isEnter = key == Key.Enter
  val isNumPadEnter = key == Key.NumPadEnter
  val enterPressed = isEnter
  val numPadEnterPressed = isNumPadEnter
  // Either Enter key counts; onEnterTaken runs before navigation in both branches.
  if (if (enterPressed) true else numPadEnterPressed) {
    onEnterTaken()
    val altPressed = keyEvent.isAltPressed
    val openInNewTab = altPressed
    if (openInNewTab) {
      goInNewTab(text, onDismiss, onNavigateInNewTab)
    } else {
      go(text, onDismiss, suggestions, onNavigate, highlighted)
    }
    return consumed
  }
  val isDown = key == Key.DirectionDown
  var moveDown = false
  // With no suggestions, arrows fall through unconsumed and the modulo never divides by zero.
  if (isDown) {
    val size = suggestions.size
    if (size != 0) {
      moveDown = true
    }
  }
  if (moveDown) {
    val idx = highlighted.intValue
    val size = suggestions.size
    val next = idx + 1
    // Wraps past the last row: index 2 of 3 becomes 0.
    val wrapped = next % size
    highlighted.intValue = wrapped
    return consumed
  }
  val isUp = key == Key.DirectionUp
  var moveUp = false
  if (isUp) {
    val size = suggestions.size
    if (size != 0) {
      moveUp = true
    }
  }
  if (moveUp) {
    val idx = highlighted.intValue
    val size = suggestions.size
    val previous = idx - 1
    // Adding size keeps the remainder non-negative: 0 of 3 gives 2, not -1.
    val shifted = previous + size
    val wrapped = shifted % size
    highlighted.intValue = wrapped
    return consumed
  }
  // Any other key is left for the text field.
  consumed = false
  return consumed
}

/**
 * The go-to-address field's keys, over rows 0 (the typed text) to [lastIndex] (the last
 * suggestion): Escape or Ctrl+G dismisses, Enter takes the highlighted row and Ctrl+Enter or
 * Alt+Enter the typed text in a new tab, and the arrow keys move the highlight with wrap-around.
 * Only key-down is handled.
 */
internal fun navigateSuggestionsOrDismiss(
  event: KeyEvent,
  highlightedIndex: MutableIntState,
  lastIndex: Int,
  onDismiss: () -> Unit,
  onEnterTaken: () -> Unit,
  onEnterInNewTabTaken: () -> Unit,
): Boolean {
  if (event.type != KeyEventType.KeyDown) return false
  val rows = lastIndex + 1
  when {
    event.key == Key.Escape || (event.key == Key.G && event.isCtrlPressed) -> onDismiss()
    event.key == Key.Enter || event.key == Key.NumPadEnter ->
      if (event.isCtrlPressed || event.isAltPressed) onEnterInNewTabTaken() else onEnterTaken()
    // With only the typed text there is nothing to move to, so arrows reach the field.
    event.key == Key.DirectionDown && lastIndex > 0 ->
      highlightedIndex.intValue = (highlightedIndex.intValue + 1) % rows
    event.key == Key.DirectionUp && lastIndex > 0 ->
      highlightedIndex.intValue = (highlightedIndex.intValue - 1 + rows) % rows
    else -> return false
  }
  return true
}

/**
 * Plain Enter: closes the dialog and opens the highlighted suggestion, or the typed text when none
 * is highlighted. Blank text with no suggestion only closes it.
 */
internal fun go(
  text: String,
  onDismiss: () -> Unit,
  suggestions: List<String>,
  onNavigate: (String) -> Unit,
  highlighted: MutableIntState,
) {
  val target = suggestions.getOrNull(highlighted.intValue) ?: text
  onDismiss()
  if (target.isNotBlank()) onNavigate(target)
}

/** Enter in a new tab: closes the dialog and opens the typed text, unless it is blank, in a new tab. */
internal fun goInNewTab(text: String, onDismiss: () -> Unit, onNavigateInNewTab: (String) -> Unit) {
  onDismiss()
  if (text.isNotBlank()) onNavigateInNewTab(text)
}

/** The content's Ctrl+Enter: the typed text in a new tab. */
internal fun activateInNewTab(text: String, onNavigateInNewTab: (String) -> Unit, onDismiss: () -> Unit) =
  goInNewTab(text, onDismiss, onNavigateInNewTab)
