package com.evratra.rembrowse.ui.components

import android.content.Context
import android.provider.Settings
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.evratra.rembrowse.engine.SwipeDirection

/**
 * Diameter of the arrow circle, also used as the distance it hides past the edge.
 */
private val ArrowCircle = 44.dp
/**
 * Gap between the screen edge and the fully slid-in arrow.
 */
private val ArrowInset = 16.dp

/**
 * A circular arrow that slides in from the edge of the swipe direction while
 * a swipe navigation gesture is tracked. Pure visual: the whole layer clears
 * its semantics. Nothing is composed when [SwipeIndicatorState.direction] is
 * null, or when the gesture is inactive and the arrow has fully slid out.
 */
@Composable
fun SwipeNavigationIndicator(state: SwipeIndicatorState, modifier: Modifier = Modifier) {
    val direction = state.direction ?: return
    val context = LocalContext.current
    // An animator duration scale of 0 means the user turned animations off.
    val reduceMotion = remember(context) { animationsOff(context) }
    // While the gesture is active the arrow snaps to the finger's progress;
    // afterwards it slides out, faster after a navigation.
    val x by animateFloatAsState(
        targetValue = if (state.active) state.progress.coerceIn(0f, 1f) else 0f,
        animationSpec = if (state.active) snap()
        else tween(
            durationMillis = if (state.navigated) 120 else 180,
            easing = FastOutLinearInEasing,
        ),
        label = "swipe arrow",
    )
    // After the gesture ends, x is still animating toward 0, so composition continues until the
    // slide-out finishes instead of the arrow vanishing at once.
    val visible = state.active || x != 0f
    if (!visible) return

    val scheme = MaterialTheme.colorScheme
    val isBack = direction == SwipeDirection.BACK
    val armed = state.armed
    // Armed arrows pop to 1.1× scale, except with reduced motion, where they keep their size.
    val popScale by animateFloatAsState(
        targetValue = if (armed && !reduceMotion) 1.1f else 1f,
        animationSpec = tween(100),
        label = "swipe arrow armed",
    )
    // Pin LTR so the back arrow always sits on the left edge and the forward
    // arrow on the right.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        Box(
            modifier = modifier
                .fillMaxSize()
                .clipToBounds()
                // Pure visual — keep it out of a11y, TalkBack and test locators.
                .clearAndSetSemantics { },
            contentAlignment = if (isBack) Alignment.CenterStart else Alignment.CenterEnd,
        ) {
            Box(
                modifier = Modifier
                    .testTag("swipe_arrow")
                    .graphicsLayer {
                        // A negative inset of one full circle width puts the arrow entirely past
                        // the edge, where clipToBounds hides it.
                        val hidden = -ArrowCircle.toPx()
                        val visibleInset = ArrowInset.toPx()
                        // With reduced motion, or after a navigation once the
                        // gesture ended, the arrow stays at its rest spot
                        // instead of sliding.
                        val progress = if (reduceMotion || (!state.active && state.navigated)) 1f else x
                        // Slides from fully off-edge to the rest inset: hidden is -44dp and the
                        // rest spot is 16dp, so progress 0.5 gives -44 + 60 × 0.5 = -14dp, still
                        // mostly off-screen.
                        val inset = hidden + (visibleInset - hidden) * progress
                        // The forward arrow is aligned to the end edge, so the inset is negated to
                        // slide it in from the right.
                        translationX = if (isBack) inset else -inset
                        alpha = when {
                            // Reduced motion shows the progress as opacity.
                            reduceMotion -> if (state.active) 0.25f + 0.75f * x else x
                            state.active -> 1f
                            // Gesture over: fade out along with the slide.
                            else -> x
                        }
                        scaleX = popScale
                        scaleY = popScale
                    }
                    .size(ArrowCircle)
                    .shadow(6.dp, CircleShape)
                    .background(if (armed) scheme.primary else scheme.surfaceContainerHigh, CircleShape)
                    .border(
                        width = 1.dp,
                        color = if (armed) Color.Transparent else scheme.outlineVariant,
                        shape = CircleShape,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // The layer pins LTR, so the auto-mirrored icons point left
                // for BACK and right for FORWARD.
                Icon(
                    imageVector = if (isBack) Icons.AutoMirrored.Outlined.ArrowBack
                    else Icons.AutoMirrored.Outlined.ArrowForward,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = if (armed) scheme.onPrimary else scheme.onSurface,
                )
            }
        }
    }
}

private fun animationsOff(context: Context): Boolean {
    // If the setting cannot be read, animations count as on. A missing setting reads as the
    // default scale of 1.
    return runCatching {
        Settings.Global.getFloat(
            context.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1f,
        ) == 0f
    }.getOrDefault(false)
}
