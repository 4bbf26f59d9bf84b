/*
 * Renders one entry of a choice prompt's option list by index: separators become dividers, group
 * headers become labels, and any other option becomes a choice row. In a multi-select prompt a tap
 * toggles the option's id in the shared snapshot list, which the row's checked state reads. In a
 * single-select prompt a tap reports only that id to the prompt and then calls onResolved.
 */
package com.evratra.rembrowse.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.evratra.rembrowse.model.PagePrompt
import com.evratra.rembrowse.model.PromptOption

internal class ChoicePromptItemContent(
    private val items: List<PromptOption>,
    private val colors: ColorScheme,
    private val prompt: PagePrompt.Choice,
    private val selectedIds: SnapshotStateList<String>,
    private val onResolved: () -> Unit,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        val option = items[index]
        // Separator is checked before group header, so an option flagged as both draws as a
        // divider.
        when {
            option.isSeparator ->
                HorizontalDivider(color = colors.outlineVariant)
            option.isGroupHeader ->
                Text(
                    option.label,
                    modifier = Modifier
                        .padding(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 4.dp),
                    style = MaterialTheme.typography.labelLarge,
                    color = colors.onSurfaceVariant,
                )
            else ->
                // Single-select resolves immediately; multi-select only
                // toggles the option's selection.
                ChoiceRow(option, prompt.multiple, selectedIds.contains(option.id)) {
                    // Options that can't be selected still draw as rows, but tapping them does
                    // nothing.
                    if (!option.isSelectable) return@ChoiceRow
                    if (prompt.multiple) {
                        // remove returns false when the id was absent, so one line either
                        // deselects or selects. For example, tapping b with [a] gives [a, b], and
                        // tapping a then gives [b].
                        if (!selectedIds.remove(option.id)) selectedIds.add(option.id)
                    } else {
                        prompt.onResult(listOf(option.id))
                        onResolved()
                    }
                }
        }
    }
}
