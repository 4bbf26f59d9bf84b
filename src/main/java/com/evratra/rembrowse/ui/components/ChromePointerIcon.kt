package com.evratra.rembrowse.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput

val LocalChromePointerIconClaim = staticCompositionLocalOf { ChromePointerIconClaim() }

/**
 * Sets [claimant]'s claim on [claim] when the pointer enters this element and releases it when the
 * pointer exits, observing events in the initial pass.
 */
fun Modifier.claimsPointerIcon(claim: ChromePointerIconClaim, claimant: Any): Modifier =
    pointerInput(claim, claimant) {
        awaitPointerEventScope {
            // Runs until the pointerInput block is cancelled, which happens when claim or claimant
            // changes.
            while (true) {
                // The Initial pass sees events before child elements handle them.
                val event = awaitPointerEvent(PointerEventPass.Initial)
                when (event.type) {
                    // Only a hover Enter may claim; an Enter with a pointer pressed does not.
                    PointerEventType.Enter -> if (event.changes.none { it.pressed }) claim.set(claimant, true)
                    // Exit always releases the claim, even while pressed, so no claim outlives the
                    // hover.
                    PointerEventType.Exit -> claim.set(claimant, false)
                }
            }
        }
    }

/**
 * Remembers a stable claimant token for [claim] and releases its claim when it leaves the
 * composition.
 */
@Composable
fun rememberPointerIconClaimant(claim: ChromePointerIconClaim): Any {
    // Stays the same object across recompositions, so the add and remove calls match in the set.
    val claimant = remember { Any() }
    DisposableEffect(claim, claimant) {
        // Releases the claim if the element leaves while hovered and no Exit arrives.
        CursorClaimRelease(claim, claimant)
    }
    return claimant
}
