/*
 * Shows a site-permission prompt card over the page and turns its buttons and the Escape key into
 * answers keyed by request id. PermissionPromptOverlay places the card beside or below the
 * find-in-page bar and animates it in and out. PermissionPromptCard wraps the card in a surface
 * that handles Escape and returning focus, and it cross-fades between requests with different ids.
 * PromptContent lays out the icon, the message and the action row. Answers from the action row go
 * through only while a per-request ActionGuard accepts input; the close button and Escape skip
 * that check.
 */
package com.evratra.rembrowse.ui.components

import android.content.Context
import android.provider.Settings
import android.view.ViewTreeObserver
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterExitState
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Cookie
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.SmartDisplay
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.min
import com.evratra.rembrowse.model.PermissionAnswer
import com.evratra.rembrowse.model.PermissionRequest
import com.evratra.rembrowse.model.SitePermissionKind
import com.evratra.rembrowse.ui.theme.RemDimens
import kotlin.math.abs

/** Upper bound on the prompt's width. */
private val PromptMaxWidth = 400.dp
/** Gap kept between the prompt and the find-in-page bar while they stack. */
private val PromptGap = 8.dp
/** How far the action row may move before its position counts as changed. */
private val ActionsMoveSlack = 4.dp

/**
 * Shows the permission prompt at the top of the page, pushed below the find-in-page
 * bar when both don't fit side by side.
 */
@Composable
fun BoxScope.PermissionPromptOverlay(
    request: PermissionRequest?,
    findBarOpen: Boolean,
    onAnswer: (String, PermissionAnswer) -> Unit,
    onReturnFocus: () -> Unit = {},
) {
    // Keeps the last request so the card stays filled while it animates out.
    var shown by remember { mutableStateOf<PermissionRequest?>(null) }
    // The state is assigned during composition and is never reset to null. When request turns
    // null, visibility drops but the last request stays in shown, so the exiting card still has
    // content to draw.
    if (request != null) shown = request
    val context = LocalContext.current
    // The setting is read once for each context. A change to the system animation setting while
    // the overlay stays composed is not picked up until the context changes.
    val reduceMotion = remember(context) { systemAnimationsOff(context) }
    BoxWithConstraints(Modifier.matchParentSize()) {
        // The card drops below the find bar only when the bar is open and the width can't fit two
        // insets, the 400dp prompt, the 8dp gap and the find bar side by side. Otherwise it sits
        // at FindBarInset. With reduce-motion the move snaps instead of taking 220ms.
        val promptTop by animateDpAsState(
            targetValue = if (findBarOpen &&
                maxWidth < FindBarInset * 2 + PromptMaxWidth + PromptGap + FindBarMaxWidth
            ) FindBarInset + FindBarHeight + PromptGap else FindBarInset,
            animationSpec = if (reduceMotion) snap() else tween(220, easing = FastOutSlowInEasing),
            label = "permissionPromptTop",
        )
        // Visibility follows request, not shown, so a null request starts the exit animation. The
        // offset is read in a lambda during placement, so the animated top moves the card without
        // recomposing it. Entry and exit slide over a quarter of the card's height from above.
        AnimatedVisibility(
            visible = request != null,
            modifier = Modifier
                .align(Alignment.TopStart)
                .offset { IntOffset(0, promptTop.roundToPx()) }
                .padding(horizontal = FindBarInset),
            enter = if (reduceMotion) EnterTransition.None
                else slideInVertically(tween(220, easing = FastOutSlowInEasing)) { -it / 4 } +
                    fadeIn(tween(180)),
            exit = if (reduceMotion) ExitTransition.None
                else slideOutVertically(tween(160, easing = FastOutSlowInEasing)) { -it / 4 } +
                    fadeOut(tween(120)),
        ) {
            // shown is null only before any request has arrived, and then nothing is drawn. The
            // width is min(400dp, maxWidth minus both insets), floored at zero. For example, if
            // the space inside the insets is 320dp, the card is 320dp wide.
            shown?.let { current ->
                PermissionPromptCard(
                    request = current,
                    onAnswer = onAnswer,
                    modifier = Modifier.width(
                        min(PromptMaxWidth, maxWidth - FindBarInset * 2).coerceAtLeast(0.dp)
                    ),
                    onReturnFocus = onReturnFocus,
                    reduceMotion = reduceMotion,
                )
            }
        }
    }
}

/**
 * Wraps the prompt in an elevated surface. It sends DISMISS on Escape and calls onReturnFocus
 * after an answer, but only if the prompt had focus at that moment. It cross-fades to new content
 * when the request id changes.
 */
@Composable
fun PermissionPromptCard(
    request: PermissionRequest,
    onAnswer: (String, PermissionAnswer) -> Unit,
    modifier: Modifier = Modifier,
    onReturnFocus: () -> Unit = {},
    reduceMotion: Boolean = false,
) {
    val colors = MaterialTheme.colorScheme
    // Set by onFocusChanged on the surface. It is true while the surface or any child inside it
    // has focus.
    var hasFocus by remember { mutableStateOf(false) }
    // Hands focus back only when the prompt held it at the time of the answer.
    val answer = remember(onReturnFocus, onAnswer) {
        { id: String, given: PermissionAnswer ->
            onAnswer(id, given)
            // hasFocus is read when the answer is given, not when the lambda was remembered, so it
            // does not need to be a remember key.
            if (hasFocus) onReturnFocus()
        }
    }
    Surface(
        modifier = modifier
            .onFocusChanged { hasFocus = it.hasFocus }
            .onPreviewKeyEvent { event ->
                if (event.key == Key.Escape) {
                    // Every Escape event is consumed, key-up included, but only KeyDown answers.
                    // One press gives one DISMISS, and the key-up does not reach other handlers.
                    // Because this is a preview handler, it runs before a focused child button
                    // sees the key.
                    if (event.type == KeyEventType.KeyDown) {
                        answer(request.id, PermissionAnswer.DISMISS)
                    }
                    true
                } else {
                    false
                }
            }
            .testTag("permission_prompt"),
        shape = MaterialTheme.shapes.large,
        color = colors.surfaceContainerHigh,
        contentColor = colors.onSurface,
        shadowElevation = 6.dp,
        border = BorderStroke(1.dp, colors.outlineVariant),
    ) {
        // contentKey is the id, so a new request object with the same id updates in place without
        // a transition. A different id fades the new content in after a 60ms delay. clip=false
        // keeps content visible while the size animates.
        AnimatedContent(
            targetState = request,
            transitionSpec = {
                if (reduceMotion) {
                    (EnterTransition.None togetherWith ExitTransition.None) using SizeTransform(clip = false)
                } else {
                    (fadeIn(tween(180, 60)) togetherWith fadeOut(tween(120))) using SizeTransform(clip = false)
                }
            },
            label = "permissionPromptContent",
            contentKey = { it.id },
        ) { current ->
            PromptContent(
                request = current,
                onAnswer = { given -> answer(current.id, given) },
                reduceMotion = reduceMotion,
                appearing = transition.currentState != EnterExitState.Visible,
            )
        }
    }
}

/**
 * Lays out the icon, the message and the action row. It keeps one ActionGuard per request id and
 * feeds it the row's placement, draw passes and a pre-draw position check. Block, Allow once and
 * Allow go through only when the guard says it takes input.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun PromptContent(
    request: PermissionRequest,
    onAnswer: (PermissionAnswer) -> Unit,
    reduceMotion: Boolean,
    appearing: Boolean,
) {
    val colors = MaterialTheme.colorScheme
    val scope = rememberCoroutineScope()
    // Converts the 4dp slack to pixels at the current density; at density 2.75 that is 11px.
    val moveSlackPx = with(LocalDensity.current) { ActionsMoveSlack.toPx() }
    // The guard is keyed only on request.id. A change to reduceMotion or the slack for the same id
    // keeps the old guard with its old values.
    val guard = remember(request.id) { ActionGuard(scope, reduceMotion, moveSlackPx) }
    // Restarts whenever appearing flips, and calls onAppeared once the content is no longer
    // appearing.
    LaunchedEffect(guard, appearing) {
        if (!appearing) guard.onAppeared()
    }
    val view = LocalView.current
    // Re-checks the action row's position before every frame the view draws.
    DisposableEffect(guard, view) {
        // The pre-draw listener fires for every frame the host view draws, whether or not Compose
        // recomposed.
        val observer = view.viewTreeObserver
        // Returning true lets the frame go on drawing.
        val onPreDraw = ViewTreeObserver.OnPreDrawListener {
            guard.checkPosition()
            true
        }
        observer.addOnPreDrawListener(onPreDraw)
        // A captured ViewTreeObserver can stop being alive once the view is attached. In that case
        // the listener is removed from the view's current observer instead.
        onDispose {
            (observer.takeIf { it.isAlive } ?: view.viewTreeObserver).removeOnPreDrawListener(onPreDraw)
        }
    }
    // Action-row answers pass only while the guard accepts input.
    val answerWhenArmed = remember(guard, onAnswer) {
        { given: PermissionAnswer ->
            if (guard.takesInput()) onAnswer(given)
        }
    }
    Column(Modifier.padding(start = 16.dp, top = 4.dp, end = 4.dp, bottom = 12.dp)) {
        Row {
            Box(
                Modifier
                    .padding(top = 8.dp)
                    .size(40.dp)
                    .background(colors.tertiaryContainer, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The icon has no content description because the message text next to it carries
                // the meaning.
                Icon(
                    permissionIcon(request.kinds),
                    contentDescription = null,
                    modifier = Modifier.size(RemDimens.iconSize),
                    tint = colors.onTertiaryContainer,
                )
            }
            Spacer(Modifier.width(12.dp))
            // mergeDescendants makes the two texts one accessibility node. The polite live region
            // lets screen readers announce it when the wording changes.
            Column(
                Modifier
                    .weight(1f)
                    .padding(top = 8.dp)
                    .semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite }
                    .testTag("permission_prompt_message")
            ) {
                Text(
                    buildAnnotatedString {
                        // Only the host gets onSurface and semibold, so it stands out from the
                        // rest of the line, which uses onSurfaceVariant.
                        withStyle(SpanStyle(color = colors.onSurface, fontWeight = FontWeight.SemiBold)) {
                            append(request.displayHost)
                        }
                        append(" wants to")
                    },
                    color = colors.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    permissionAskText(request.kinds, request.embeddedHost),
                    modifier = Modifier.padding(top = 2.dp),
                    color = colors.onSurface,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
            // The close button calls onAnswer directly, not answerWhenArmed. Like Escape, it can
            // dismiss while the guard refuses the action row.
            RemIconButton(
                Icons.Outlined.Close,
                "Not now (Esc)",
                { onAnswer(PermissionAnswer.DISMISS) },
                Modifier.testTag("permission_dismiss"),
                size = 32.dp,
                iconSize = 18.dp,
            )
        }
        Spacer(Modifier.height(12.dp))
        // onGloballyPositioned hands the guard the row's layout coordinates, and drawWithContent
        // calls onDrawn after each draw of the row. displayAlpha is read inside the layer block,
        // so it is taken at draw time, and it fades only the buttons. The end-aligned arrangement
        // wraps buttons onto extra lines when the card is narrow.
        FlowRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(end = 8.dp)
                .onGloballyPositioned { guard.onPlaced(it) }
                .drawWithContent {
                    drawContent()
                    guard.onDrawn()
                }
                .graphicsLayer { alpha = guard.displayAlpha },
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            TextButton(
                onClick = { answerWhenArmed(PermissionAnswer.BLOCK) },
                modifier = Modifier.testTag("permission_block"),
            ) {
                Text("Block")
            }
            // Without offersAllowOnce the row shows just Block and Allow.
            if (request.offersAllowOnce) {
                TextButton(
                    onClick = { answerWhenArmed(PermissionAnswer.ALLOW_ONCE) },
                    modifier = Modifier.testTag("permission_allow_once"),
                ) {
                    Text("Allow once")
                }
            }
            // As the last child in an end-aligned row, Allow sits rightmost.
            PrimaryDialogButton(
                "Allow",
                Modifier.testTag("permission_allow"),
                onClick = { answerWhenArmed(PermissionAnswer.ALLOW) },
            )
        }
    }
}

/** Whether any edge of [current] lies more than [slackPx] away from the same edge of [previous]. */
internal fun movedBeyond(previous: Rect, current: Rect, slackPx: Float): Boolean =
    abs(previous.left - current.left) > slackPx ||
        abs(previous.top - current.top) > slackPx ||
        abs(previous.right - current.right) > slackPx ||
        abs(previous.bottom - current.bottom) > slackPx

/** Icon for a request; camera and microphone win over the other kinds. */
fun permissionIcon(kinds: Set<SitePermissionKind>): ImageVector = when {
    // Camera is checked before microphone, so a request for both gets the camera icon. Other kinds
    // use the first element in the set's iteration order, and an empty set falls back to the
    // camera icon.
    SitePermissionKind.CAMERA in kinds -> Icons.Outlined.Videocam
    SitePermissionKind.MICROPHONE in kinds -> Icons.Outlined.Mic
    else -> kinds.firstOrNull()?.icon ?: Icons.Outlined.Videocam
}

/**
 * The when has no else, so each kind must be listed here for the code to compile.
 */
val SitePermissionKind.icon: ImageVector
    get() = when (this) {
        SitePermissionKind.CAMERA -> Icons.Outlined.Videocam
        SitePermissionKind.MICROPHONE -> Icons.Outlined.Mic
        SitePermissionKind.LOCATION -> Icons.Outlined.LocationOn
        SitePermissionKind.NOTIFICATIONS -> Icons.Outlined.Notifications
        SitePermissionKind.PROTECTED_CONTENT -> Icons.Outlined.SmartDisplay
        SitePermissionKind.STORAGE_ACCESS -> Icons.Outlined.Cookie
    }

/** Joins the requested kinds into one capitalized phrase, e.g. "Use your camera and know your location". */
fun permissionAskText(kinds: Set<SitePermissionKind>, embeddedHost: String?): AnnotatedString {
    val hostStyle = SpanStyle(fontWeight = FontWeight.SemiBold)
    // Parts are always added in a fixed order, whatever the order of the set: camera/microphone,
    // location, notifications, protected content, storage. For example, {LOCATION, CAMERA} gives
    // "Use your camera and know your location".
    val parts = buildList<AnnotatedString> {
        val camera = SitePermissionKind.CAMERA in kinds
        val microphone = SitePermissionKind.MICROPHONE in kinds
        when {
            // Camera and microphone together form a single part, so they count as one item when
            // the parts are joined.
            camera && microphone -> add(AnnotatedString("use your camera and microphone"))
            camera -> add(AnnotatedString("use your camera"))
            microphone -> add(AnnotatedString("use your microphone"))
        }
        if (SitePermissionKind.LOCATION in kinds) add(AnnotatedString("know your location"))
        if (SitePermissionKind.NOTIFICATIONS in kinds) add(AnnotatedString("show notifications"))
        if (SitePermissionKind.PROTECTED_CONTENT in kinds) add(AnnotatedString("play protected content (DRM)"))
        if (SitePermissionKind.STORAGE_ACCESS in kinds) {
            add(
                buildAnnotatedString {
                    append("let ")
                    // A known embedded host is shown in semibold. Without one, the generic wording
                    // is used.
                    if (embeddedHost != null) {
                        withStyle(hostStyle) { append(embeddedHost) }
                    } else {
                        append("an embedded site")
                    }
                    append(" use its cookies on this site")
                }
            )
        }
    }
    // Parts are joined with ", " and with " and " before the last one, with no comma before "and".
    // Three parts give "A, B and C". An empty set of kinds gives an empty string.
    return buildAnnotatedString {
        parts.forEachIndexed { index, part ->
            if (index != 0) {
                append(if (index == parts.lastIndex) " and " else ", ")
            }
            // Only the first character of the first part is uppercased. subSequence keeps the
            // spans, so "let example.com use…" becomes "Let example.com use…" and the host stays
            // bold. The emptiness check keeps take and subSequence away from an empty part.
            if (index == 0 && part.isNotEmpty()) {
                append(part.text.take(1).uppercase())
                append(part.subSequence(1, part.length))
            } else {
                append(part)
            }
        }
    }
}

/**
 * Gives a plain, unstyled label for a single kind. The when is exhaustive just like the icon
 * mapping, so a new kind needs an entry here too.
 */
fun sitePermissionLabel(kind: SitePermissionKind, embeddedHost: String?): String = when (kind) {
    SitePermissionKind.CAMERA -> "Camera"
    SitePermissionKind.MICROPHONE -> "Microphone"
    SitePermissionKind.LOCATION -> "Location"
    SitePermissionKind.NOTIFICATIONS -> "Notifications"
    SitePermissionKind.PROTECTED_CONTENT -> "Protected content"
    SitePermissionKind.STORAGE_ACCESS ->
        if (embeddedHost != null) "Cookies for $embeddedHost" else "Cookies for embedded sites"
}

/** True when the system animator duration scale is 0; false if it can't be read. */
internal fun systemAnimationsOff(context: Context): Boolean = runCatching {
    // A missing setting reads as 1f, which means animations stay on. Only an exact 0f counts as
    // off, and any exception raised while reading it yields false.
    Settings.Global.getFloat(context.contentResolver, "animator_duration_scale", 1f) == 0f
}.getOrDefault(false)
