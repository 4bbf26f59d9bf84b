/*
 * Runs the same plain-Enter path as go when the keyboard action fires: close the dialog, then open
 * the highlighted suggestion or the typed text.
 */
package com.evratra.rembrowse.ui.components

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableIntState

internal fun handleKeyboardAction(
  text: String,
  onDismiss: () -> Unit,
  suggestions: List<String>,
  onNavigate: (String) -> Unit,
  highlighted: MutableIntState,
  scope: KeyboardActionScope,
) {
  go(text, onDismiss, suggestions, onNavigate, highlighted)
}
