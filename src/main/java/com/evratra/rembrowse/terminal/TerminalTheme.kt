/*
 * Keeps one process-wide terminal palette and pushes it into the renderer's shared color scheme.
 * apply builds a Properties map of foreground, background, cursor and colorN entries, each as a
 * #rrggbb string, and hands it to TerminalColors.COLOR_SCHEME. ensureApplied installs the default
 * preset only when nothing has been applied yet. generation rises after each real change, so
 * readers can tell the palette moved. Both methods are synchronized, while current and generation
 * are volatile for lock-free reads.
 */
package com.evratra.rembrowse.terminal

import com.evratra.rembrowse.model.TerminalThemePreset
import com.termux.terminal.TerminalColors
import java.util.Locale
import java.util.Properties

/**
 * Process-wide palette for the terminal renderer, applied to
 * [TerminalColors.COLOR_SCHEME].
 */
object TerminalTheme {
    /** Colors of the default palette. */
    val BACKGROUND: Int = TerminalThemePreset.DEFAULT.background.toInt()
    val FOREGROUND: Int = TerminalThemePreset.DEFAULT.foreground.toInt()

    /**
     * Null means no palette has been applied yet, which is the test ensureApplied uses.
     */
    private var appliedCursor: Int? = null

    @Volatile
    var current: TerminalThemePreset = TerminalThemePreset.DEFAULT
        private set

    /** Bumps on every applied change. */
    @Volatile
    var generation = 0
        private set

    @Synchronized
    fun ensureApplied() {
        if (appliedCursor == null) apply(TerminalThemePreset.DEFAULT, 0xFFD9A3B3.toInt())
    }

    @Synchronized
    fun apply(preset: TerminalThemePreset, defaultCursor: Int) {
        // The preset's own cursor wins, and the caller's value is used only when the preset has
        // none.
        val cursor = preset.cursor?.toInt() ?: defaultCursor
        // Identity check: an equal but distinct preset instance still triggers a full re-apply.
        if (preset === current && appliedCursor == cursor) return
        current = preset
        appliedCursor = cursor

        val props = Properties()
        props["foreground"] = hex(preset.foreground.toInt())
        props["background"] = hex(preset.background.toInt())
        props["cursor"] = hex(cursor)
        // Each ANSI entry's index becomes its key, so index 3 is stored as color3.
        preset.ansi.forEachIndexed { index, color -> props["color$index"] = hex(color.toInt()) }
        TerminalColors.COLOR_SCHEME.updateWith(props)

        generation++
    }

    /** Formats a color as `#rrggbb`, dropping the alpha byte. */
    private fun hex(color: Int): String = "#%06x".format(Locale.ROOT, color and 0xFFFFFF)
}
