package com.evratra.rembrowse.engine

import android.util.Log
import org.mozilla.gecko.util.DebugConfig
import java.io.File

/**
 * Our own GeckoView preferences for the engine, written to a config file that the engine
 * reads at startup.
 */
object EngineConfig {

    /** 320 for screens 600 wide and up, otherwise 980, which means no override. */
    fun desktopViewportWidth(screenWidth: Int): Int = if (screenWidth >= 600) 320 else 980

    /** The preferences to write for this screen width and input kind. */
    fun prefsFor(screenWidth: Int, touchInput: Boolean): Map<String, Any> = buildMap {
        put("browser.translations.enable", false)

        put("browser.navigation.requireUserInteraction", false)

        put("dom.suspend_inactive.enabled", false)

        put("dom.webkitBlink.filesystem.enabled", true)
        val desktopWidth = desktopViewportWidth(screenWidth)
        // 980 means no override, so the pref is left out and the engine keeps its default.
        if (desktopWidth != 980) {
            put("browser.viewport.desktopWidth", desktopWidth)
        }

        // Without touch input the engine's own pointer value stays.
        if (touchInput) {
            put("ui.primaryPointerCapabilities", 6)
        }
    }

    /** The file is written out in the engine's own format; its parser is the judge. */
    fun yaml(prefs: Map<String, Any>): String {
        // Entries are indented two spaces so they nest under "prefs:".
        val yaml = StringBuilder("# Written by RemBrowse at every start. Edits are overwritten.\n")
        yaml.append("prefs:\n")
        prefs.forEach { (name, value) ->
            // Only numbers and booleans are written, so nothing ever needs quoting or escaping.
            require(value is Int || value is Boolean) { "$name: only numbers and true/false are written" }
            // Example line: "  dom.suspend_inactive.enabled: false".
            yaml.append("  ").append(name).append(": ").append(value).append('\n')
        }
        return yaml.toString()
    }

    /**
     * Writes the file and returns its path, or null. With null the engine starts on its own
     * defaults.
     */
    fun prepare(
        directory: File,
        screenWidth: Int,
        touchInput: Boolean = false,
        readPrefs: (File) -> Map<String, Any>? = ::readWithEngineParser,
    ): String? {
        val file = File(directory, "geckoview-config.yaml")
        val prefs = prefsFor(screenWidth, touchInput)
        return try {
            // Inside the try, so a folder that can't be created also ends in null.
            directory.mkdirs()
            file.writeText(yaml(prefs))
            // The file is read back with the engine's parser; if that disagrees with what we
            // wrote, the file is not used.
            val readBack = readPrefs(file)
            // Every written pref must come back equal; extra keys from the parser are ignored.
            // Kotlin equality checks type too, so a number read back as Long doesn't equal an Int.
            if (readBack == null || !prefs.all { (name, value) -> readBack[name] == value }) {
                Log.w("EngineConfig", "Engine configuration did not read back as written; starting without it")
                file.delete()
                null
            } else {
                file.absolutePath
            }
        } catch (error: Throwable) {
            // Any failure, the parser's included, leaves the engine on its defaults instead of
            // stopping startup.
            Log.w("EngineConfig", "Couldn't prepare the engine configuration; starting without it", error)
            runCatching { file.delete() } // a half-written file is not "no file"
            null
        }
    }

    /** Reads the file with GeckoView's own config parser. */
    fun readWithEngineParser(file: File): Map<String, Any> =
        DebugConfig.fromFile(file).mergeIntoPrefs(null)
}
