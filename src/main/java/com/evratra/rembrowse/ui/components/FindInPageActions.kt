/*
 * Bundles find-in-page callbacks for query edits, match navigation, case matching and closing.
 */
package com.evratra.rembrowse.ui.components

data class FindInPageActions(
    val onQueryChange: (String) -> Unit,
    val onNext: () -> Unit,
    val onPrevious: () -> Unit,
    val onMatchCaseChange: (Boolean) -> Unit,
    val onClose: () -> Unit,
)
