/*
 * Holds one palette action's metadata and callback, with hand-written value equality, hashing and
 * text over all eight properties, the action lambda included.
 */
package com.evratra.rembrowse.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * A browser-level action offered by the command palette.
 */
class PaletteCommand(
    val id: String,
    val label: String,
    val icon: ImageVector,
    /** Shortcut hint, e.g. "Ctrl+T". */
    val shortcut: String? = null,
    /** Extra words to match beyond [label]. */
    val keywords: List<String> = emptyList(),
    val promotable: Boolean = true,
    /** Whether this action is offered in the GoToAddress dropdown. */
    val inGoToAddress: Boolean = true,
    val action: () -> Unit,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PaletteCommand) return false
        // Since action is compared too, two commands with identical ids and labels but separate
        // lambda instances are not equal, which matters wherever commands are deduplicated or used
        // as keys.
        return id == other.id &&
            label == other.label &&
            icon == other.icon &&
            shortcut == other.shortcut &&
            keywords == other.keywords &&
            promotable == other.promotable &&
            inGoToAddress == other.inGoToAddress &&
            action == other.action
    }

    /**
     * Built from the same eight properties as equals, so equal commands always hash alike; the
     * null shortcut contributes 0.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = result * 31 + label.hashCode()
        result = result * 31 + icon.hashCode()
        result = result * 31 + (shortcut?.hashCode() ?: 0)
        result = result * 31 + keywords.hashCode()
        result = result * 31 + promotable.hashCode()
        result = result * 31 + inGoToAddress.hashCode()
        result = result * 31 + action.hashCode()
        return result
    }

    /**
     * Every property is printed, the icon and action by their own toString forms.
     */
    override fun toString(): String =
        "PaletteCommand(id=" + id + ", label=" + label + ", icon=" + icon + ", shortcut=" + shortcut +
            ", keywords=" + keywords + ", promotable=" + promotable + ", inGoToAddress=" + inGoToAddress +
            ", action=" + action + ")"
}
