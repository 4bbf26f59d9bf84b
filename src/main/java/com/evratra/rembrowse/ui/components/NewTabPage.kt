/*
 * Renders the new-tab page: a centered clock, the full localized date at the bottom-left and, with
 * a QWERTY keyboard, a command-shortcut hint, all over a layered gradient fill. A produceState
 * coroutine refreshes a LocalDateTime once a minute, and the time and date strings are memoized
 * from it. BoxWithConstraints then picks larger text and padding only when the window is at least
 * 420 by 360 dp.
 */
package com.evratra.rembrowse.ui.components

import android.content.res.Configuration
import android.text.format.DateFormat
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.delay

@Composable
fun NewTabPage(modifier: Modifier = Modifier) {
    val colors = MaterialTheme.colorScheme
    val context = LocalContext.current
    val config = LocalConfiguration.current
    // Only a QWERTY hardware keyboard counts, so a 12-key keypad or no keyboard at all hides the
    // Ctrl+K hint.
    val hasKeyboard = config.keyboard == Configuration.KEYBOARD_QWERTY

    // Ticks just after each minute boundary so the clock stays current.
    val time by produceState(initialValue = LocalDateTime.now()) {
        // The loop never exits on its own; produceState cancels it when the page leaves
        // composition.
        while (true) {
            value = LocalDateTime.now()
            val now = System.currentTimeMillis()
            // The extra 250 ms lands the wake-up just past the boundary, so the next read is in
            // the new minute; e.g. at now % 60000 = 59000 the delay is 1000 + 250 = 1250 ms.
            val msToNextMinute = (60000 - (now % 60000)) + 250
            delay(msToNextMinute)
        }
    }

    // Read on each recomposition, so a changed 12/24-hour setting shows up at the latest on the
    // next minute tick, when time changes and the page recomposes.
    val is24Hour = DateFormat.is24HourFormat(context)
    val timeString = remember(time, is24Hour) {
        // Both patterns drop seconds and give no AM/PM marker, so 14:05 shows as "14:05" or
        // "2:05".
        time.format(DateTimeFormatter.ofPattern(if (is24Hour) "H:mm" else "h:mm"))
    }

    val date = time.toLocalDate()
    // Keyed on the date alone, so the full date string is rebuilt once per day rather than every
    // minute.
    val dateString = remember(date) { time.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL)) }

    // Base fill plus two soft radial tints of the tertiary container color.
    val base = colors.surfaceContainerLowest
    val tint = colors.tertiaryContainer
    BoxWithConstraints(
        modifier = modifier
            .drawBehind {
                drawRect(base)
                // Sizing both radii from the longer side keeps the tints' reach the same in
                // portrait and landscape.
                val diag = maxOf(size.width, size.height)
                drawRect(
                    Brush.radialGradient(
                        colors = listOf(tint.copy(alpha = 0.6f), Color.Transparent),
                        center = Offset(size.width * 0.18f, size.height * 0.12f),
                        radius = diag * 0.85f,
                    ),
                )
                // The second tint is fainter and centered near the bottom-right corner, so the two
                // glows sit at opposite corners.
                drawRect(
                    Brush.radialGradient(
                        colors = listOf(tint.copy(alpha = 0.35f), Color.Transparent),
                        center = Offset(size.width * 0.95f, size.height),
                        radius = diag * 0.6f,
                    ),
                )
            }
            .testTag("new_tab_page"),
    ) {
        // On small hosts step down to displayMedium so the time still fits;
        // a roomy window gets the larger hero.
        val wide = maxWidth >= 420.dp && maxHeight >= 360.dp
        val hero = if (wide) {
            MaterialTheme.typography.displayLarge
        } else {
            MaterialTheme.typography.displayMedium
        }

        // maxLines = 1 keeps the clock from wrapping; the smaller style on narrow windows is what
        // keeps it fitting.
        Text(
            text = timeString,
            style = hero,
            color = colors.onSurface,
            maxLines = 1,
            modifier = Modifier
                .align(Alignment.Center)
                .semantics { contentDescription = "Current time $timeString" },
        )

        Column(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(if (wide) 32.dp else 16.dp),
        ) {
            Text(
                text = dateString,
                style = if (wide) MaterialTheme.typography.titleLarge else MaterialTheme.typography.titleMedium,
                color = colors.onSurface,
            )
            // Hint for the command palette shortcut, shown only with a hardware keyboard.
            if (hasKeyboard) {
                Text(
                    text = "Press Ctrl+K for commands",
                    style = MaterialTheme.typography.bodyMedium,
                    color = colors.onSurfaceVariant,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
        }
    }
}
