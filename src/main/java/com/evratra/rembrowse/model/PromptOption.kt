/*
 * One entry in a prompt's option list; headers, separators and disabled entries are shown but
 * cannot be chosen.
 */
package com.evratra.rembrowse.model

data class PromptOption(
    val id: String,
    val label: String,
    val selected: Boolean = false,
    private val disabled: Boolean = false,
    val isGroupHeader: Boolean = false,
    val isSeparator: Boolean = false,
    val indented: Boolean = false,
) {
    val isSelectable: Boolean get() = !disabled && !isGroupHeader && !isSeparator
}
