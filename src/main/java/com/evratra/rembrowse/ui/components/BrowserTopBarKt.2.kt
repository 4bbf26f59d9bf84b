package com.evratra.rembrowse.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.LockOpen
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Terminal
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import com.evratra.rembrowse.model.BrowserTab
import com.evratra.rembrowse.util.UrlResolver
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun AddressStatusIcon(tab: BrowserTab?, editing: Boolean) {
  val colors = MaterialTheme.colorScheme
  val modifier = Modifier.size(18.dp)
  when {
    // Checked first, but only outside editing; while editing, a terminal tab shows the search
    // icon.
    !editing && tab != null && tab.isTerminal -> Icon(Icons.Outlined.Terminal, contentDescription = "Terminal",
        tint = colors.primary, modifier = modifier)
    editing || tab == null || tab.isNewTabPage ->
      Icon(Icons.Outlined.Search, contentDescription = null, tint = colors.onSurfaceVariant,
          modifier = modifier)
    tab.isSecure -> Icon(Icons.Outlined.Lock, contentDescription = "Connection is secure",
        tint = colors.onSurfaceVariant, modifier = modifier)
    // Only plain http without a secure connection gets the open lock in the error color; other
    // schemes fall to the info icon.
    UrlResolver.isHttpUrl(tab.url) -> Icon(Icons.Outlined.LockOpen,
        contentDescription = "Connection is not secure", tint = colors.error, modifier = modifier)
    else -> Icon(Icons.Outlined.Info, contentDescription = null, tint = colors.onSurfaceVariant,
        modifier = modifier)
  }
}

/** A small section label used in the split-button menu. */
@Composable
private fun sectionLabel(colors: ColorScheme, text: String) {
  Text(
      text,
      style = MaterialTheme.typography.labelMedium,
      color = colors.onSurfaceVariant,
      modifier = Modifier
          .padding(start = 12.dp, top = 8.dp, end = 12.dp, bottom = 4.dp)
          .semantics(mergeDescendants = false) { heading() },
  )
}

/** Exposes a split-button's selected state to accessibility. */
private fun SemanticsPropertyReceiver.splitButtonSelected(selected: Boolean) {
  this.selected = selected
}

/**
 * Selects the field's whole contents on the first complete focus gesture, but never while the
 * finger is still down. The check is deferred to the following frame; the whole text is only
 * selected if the selection is still collapsed by then.
 */
private fun CoroutineScope.addressPillSelectAllIfPending(
  presses: AddressFieldPresses,
  state: MutableState<TextFieldValue>,
) {
  launch {
    // Waits one frame so the field's own selection from the focusing tap is applied before this
    // check; without it the select-all could be overwritten.
    withFrameNanos {}
    // Skips if blur or an earlier run already disarmed it, or if a new press started during the
    // frame.
    if (!presses.selectAllPending || presses.pressed) return@launch
    // Disarms before selecting, so the select-all happens at most once per focus gain.
    presses.selectAllPending = false
    val value = state.value
    // A non-collapsed selection means one was already made; it is left as is.
    if (value.selection.collapsed) {
      state.value = value.copy(selection = TextRange(0, value.text.length))
    }
  }
}

/**
 * Writes [value] into the pill's state and reports its text to [onValueChange] only when it
 * differs from [originalText].
 */
private fun MutableState<TextFieldValue>.addressPillEdit(
  originalText: String,
  onValueChange: (String) -> Unit,
  value: TextFieldValue,
) {
  // The state is always written so selection-only changes apply; the callback fires only when the
  // text differs from originalText, not from the previous value.
  this.value = value
  if (value.text != originalText) {
    onValueChange(value.text)
  }
}

/**
 * Handles `onValueChange` for the address pill. When the text is unchanged and the new selection
 * is a double-click word, the selection is re-narrowed through [addressWordAt] around the last
 * caret position. [originalText] is threaded through to [addressPillEdit] unchanged.
 */
private fun addressPillOnValueChange(
  presses: AddressFieldPresses,
  state: MutableState<TextFieldValue>,
  originalText: String,
  onValueChange: (String) -> Unit,
  newValue: TextFieldValue,
) = run {
  var value = newValue
  if (value.selection.collapsed) {
    // A tap. Record where it landed so a following double-click can re-derive the right word.
    presses.lastCaret = value.selection.start
  } else if (value.text == state.value.text && presses.isDoubleClickWord(value.selection)) {
    presses.wordNarrowed = true
    // Assumes a tap has already recorded lastCaret; a null here throws. If no word is found at
    // that caret, the selection arrives unchanged.
    addressWordAt(value.text, presses.lastCaret!!)?.let { value = value.copy(selection = it) }
  }
  state.addressPillEdit(originalText, onValueChange, value)
}

/** Runs both callbacks for the field's keyboard action. */
private fun KeyboardActionScope.addressPillOnKeyboardAction(onFirst: () -> Unit, onSecond: () -> Unit) {
  onFirst()
  onSecond()
}

private fun addressPillDescription(semantics: SemanticsPropertyReceiver) {
  semantics.contentDescription = "Address and search bar"
}

/**
 * Records the field's focus state and arms the select-all-on-first-focus. When no press is in
 * progress, the select-all is scheduled right away through [addressPillSelectAllIfPending];
 * losing focus disarms it.
 */
private fun addressPillOnFocus(presses: AddressFieldPresses, onFocusChange: (Boolean) -> Unit, scope: CoroutineScope, valueState: MutableState<TextFieldValue>, focusState: FocusState) = run {
  // Arms only on the unfocused-to-focused transition, so repeated focused events do not re-arm it.
  if (focusState.isFocused && !presses.focused) {
    presses.selectAllPending = true
    // While a press is down it stays armed and is not scheduled here.
    if (!presses.pressed) {
      scope.addressPillSelectAllIfPending(presses, valueState)
    }
  } else if (!focusState.isFocused) {
    presses.selectAllPending = false
  }
  // Updated after the comparison above, which needs the previous focus state.
  presses.focused = focusState.isFocused
  onFocusChange(focusState.isFocused)
}

/** Copies the selection to the clipboard, replaces it with an empty string, then reports the new text. */
private fun addressPillCut(clipboard: ClipboardManager, state: MutableState<TextFieldValue>, originalText: String, onValueChange: (String) -> Unit) {
  // With a collapsed selection this copies an empty string and removes nothing.
  clipboard.setText(AnnotatedString(state.value.selectedText()))
  state.addressPillEdit(originalText, onValueChange, state.value.replaceSelection(""))
}

/** Copies the selection to the clipboard via [ClipboardManager]. */
private fun addressPillCopy(clipboard: ClipboardManager, state: MutableState<TextFieldValue>) {
  clipboard.setText(AnnotatedString(state.value.selectedText()))
}

/**
 * Replaces the field's text with the clipboard content joined onto one line, with the caret at
 * its end, then runs both callbacks. Nothing happens when that content is empty.
 */
private fun addressPillPaste(clipboard: ClipboardManager, state: MutableState<TextFieldValue>, originalText: String, onValueChange: (String) -> Unit, onFirst: () -> Unit, onSecond: () -> Unit) {
  // A null clipboard becomes an empty string, so the paste does nothing.
  val pasted = pastedOnOneLine(clipboard.getText()?.text.orEmpty())
  if (pasted.isNotEmpty()) {
    // Replaces the whole text rather than the selection; for "a b" the caret lands at 3.
    state.addressPillEdit(originalText, onValueChange, TextFieldValue(pasted, TextRange(pasted.length)))
    onFirst(); onSecond()
  }
}

/** Wraps both callbacks into a single menu action. */
private fun addressFieldMenuRun(onFirst: () -> Unit, onSecond: () -> Unit): () -> Unit = {
  onFirst(); onSecond()
}

/** Rounds the menu's anchor offset to whole pixels. */
private fun Density.addressFieldMenuOffset(offset: Offset): IntOffset = IntOffset(
  offset.x.roundToInt(),
  offset.y.roundToInt(),
)

private fun tabCountButtonDescription(description: String, semantics: SemanticsPropertyReceiver) {
  semantics.contentDescription = description
}
