package com.evratra.rembrowse.ui.components

import android.content.res.Configuration
import android.view.InputDevice
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.HighlightAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.dismiss
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import com.evratra.rembrowse.engine.PointerDevices
import com.evratra.rembrowse.model.CaptureGeometry
import com.evratra.rembrowse.model.PxRect
import com.evratra.rembrowse.util.KeyboardShortcuts
import com.evratra.rembrowse.util.ScreenCaptureKey
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

private val OutlineWidth = 2.dp
private val HaloWidth = 1.dp
private val LabelGap = 8.dp
private val ThumbnailHeight = 40.dp
private val ThumbnailMinWidth = 28.dp
private val ThumbnailMaxWidth = 72.dp

/**
 * Ties the capture region [key] to this composition: when it leaves (or [state] or [key]
 * changes), the region is dropped from [state].
 */
@Composable
fun CaptureRegionLifetime(state: ScreenCaptureState, key: String) {
  // Keying on both values means that a change of key disposes the old effect, removing the old
  // key's region before the new key's effect starts.
  DisposableEffect(state, key) {
    RegionRemoval(state, key)
  }
}

/** Reports this element's bounds in the window to [state] as capture region [key] on every layout. */
fun Modifier.reportCaptureRegion(state: ScreenCaptureState, key: String, priority: Int): Modifier =
  onGloballyPositioned { coordinates ->
    val bounds = coordinates.boundsInWindow()
    // Each edge is rounded on its own, so 10.4..20.6 becomes 10..21 and the region never shrinks
    // by more than half a pixel per edge.
    state.setRegion(
      key,
      PxRect(
        bounds.left.roundToInt(),
        bounds.top.roundToInt(),
        bounds.right.roundToInt(),
        bounds.bottom.roundToInt(),
      ),
      priority,
    )
  }

/** Marks the enclosing box as capture region [key] for as long as it is composed. */
@Composable
fun BoxScope.CaptureRegionMarker(state: ScreenCaptureState, key: String, priority: Int = 0) {
  // The modifier below re-reports the region on every layout, and this call removes it when the
  // marker leaves.
  CaptureRegionLifetime(state, key)
  // Matching the parent size makes the reported bounds those of the enclosing box.
  Box(Modifier.matchParentSize().reportCaptureRegion(state, key, priority))
}

/**
 * The overlay's instruction string. Pointer wording ("Click") when a pointer or keyboard is
 * present, touch wording ("Tap") otherwise; the Esc hint only with a hardware keyboard.
 */
internal fun screenCaptureHint(mouseSeen: Boolean, keyboardSeen: Boolean): String {
  val lines =
    buildList {
      add("Drag to capture an area")
      add(if (mouseSeen) "Click a page to capture all of it" else "Tap a page to capture all of it")
      if (keyboardSeen) add("Esc to cancel")
    }
  // With a mouse and no keyboard, the result is "Drag to capture an area · Click a page to capture
  // all of it".
  return lines.joinToString(" · ")
}

/**
 * The capture overlay: a full-window surface that dims the window, lets the user drag out an
 * area or capture a pane, and cancels with Esc or the hint's cancel button.
 */
@Composable
fun ScreenCaptureOverlay(
  state: ScreenCaptureState,
  focusedRegionKey: String?,
  modifier: Modifier = Modifier,
) {
  val colors = MaterialTheme.colorScheme
  val context = LocalContext.current
  val density = LocalDensity.current
  val systemAnimationsOff = remember(context) { systemAnimationsOff(context) }
  val keyboardAttached =
    LocalConfiguration.current.keyboard == Configuration.KEYBOARD_QWERTY
  // Remembered per context, so the wording is chosen once for this context.
  val mouseSeen = remember(context) {
    keyboardAttached || PointerDevices.hasMouseOrTouchpad(context)
  }
  val hint = screenCaptureHint(mouseSeen, keyboardAttached)
  val frame = remember { OverlayFrame() }
  val selection = remember { mutableStateOf<PxRect?>(null) }
  val hovered = remember { mutableStateOf<PxRect?>(null) }
  // captureFocused is remembered across recompositions, and it reads focusedRegionKey through this
  // state, so it always sees the latest value.
  val focusedRegionKeyState = rememberUpdatedState(focusedRegionKey)
  val capture =
    remember(state) {
      { area: PxRect ->
        state.capture(area)
      }
    }
  val cancel =
    remember(state) {
      { state.cancel() }
    }
  // Focused-pane and whole-window capture, used by the keyboard and accessibility actions.
  val captureFocused =
    remember(capture, focusedRegionKeyState, state, frame) {
      {
        // The pane is chosen from the regions and window as they are at the moment of the call.
        capture(CaptureGeometry.focusedTarget(focusedRegionKeyState.value, state.regions(), frame.window))
      }
    }
  // frame.window is read at call time, so this captures the window's latest laid-out bounds.
  val captureWindow = remember(capture, frame) { { capture(frame.window) } }
  // The overlay claims the chrome pointer icon exactly while it is composed.
  val iconClaim = LocalChromePointerIconClaim.current
  // A stable identity, so the claim set on entry and the release on dispose refer to the same
  // claimant.
  val claimant = remember { Any() }
  DisposableEffect(iconClaim) {
    iconClaim.set(claimant, true)
    onDispose { iconClaim.set(claimant, false) }
  }
  // A focused-capture request made while the overlay is open captures the focused pane;
  // the count seen at first composition is not acted on.
  val requestsAtStart = remember { state.focusedCaptureRequests }
  LaunchedEffect(state.focusedCaptureRequests) {
    // The effect also runs once on entry with the starting count, and this check skips that run.
    if (state.focusedCaptureRequests != requestsAtStart) {
      captureFocused()
    }
  }
  val focusRequester = remember { FocusRequester() }
  // Take focus after the first frame so keys reach the overlay; a failed request is ignored.
  LaunchedEffect(Unit) {
    // Waiting one frame lets the focusRequester modifier attach first. Requesting focus before
    // that throws, which runCatching absorbs.
    withFrameNanos { }
    runCatching { focusRequester.requestFocus() }
  }
  // Fade the overlay in, unless system animations are off.
  val entrance = remember { Animatable(if (systemAnimationsOff) 1f else 0f) }
  LaunchedEffect(entrance) {
    entrance.animateTo(1f, tween(durationMillis = 150))
  }
  // The scrim is drawn at 45% opacity.
  val scrim = colors.scrim.copy(alpha = 0.45f)
  val outline = colors.primary
  val outlineHalo = colors.onPrimary

  Box(
    modifier =
      modifier
        .fillMaxSize()
        .onGloballyPositioned { coordinates ->
          val origin = coordinates.positionInWindow()
          // These are written on every layout and read by the drawing and gesture code. All values
          // are in pixels.
          frame.originX = origin.x.roundToInt()
          frame.originY = origin.y.roundToInt()
          frame.width = coordinates.size.width
          frame.height = coordinates.size.height
        }.graphicsLayer { alpha = entrance.value }
        // The resting cursor is the crosshair.
        .pointerHoverIcon(PointerIcon.Crosshair)
        .pointerInput(state) {
          val touchSlop = viewConfiguration.touchSlop
          awaitPointerEventScope {
            selectRegion(frame, state, cancel, touchSlop, density, { area -> area?.let(capture) }, hovered, selection)
          }
        }
        .onPreviewKeyEvent { event ->
          // KeyboardShortcuts decides; only a real (non-virtual) keyboard counts as keyboard input.
          val keyboard = event.nativeKeyEvent.device?.let { !it.isVirtual && event.nativeKeyEvent.isFromSource(InputDevice.SOURCE_KEYBOARD) } ?: false
          // Handled keys are consumed on both key down and key up, but act only on key down, so
          // one press captures or cancels once. Because this is a preview handler, it sees keys
          // before the focused children, including the cancel button.
          when (KeyboardShortcuts.screenCaptureKey(event.nativeKeyEvent.keyCode, event.nativeKeyEvent.isSystem, keyboard)) {
            ScreenCaptureKey.CAPTURE_FOCUSED -> {
              if (event.type == KeyEventType.KeyDown) captureFocused()
              true
            }
            ScreenCaptureKey.CANCEL -> {
              if (event.type == KeyEventType.KeyDown) cancel()
              true
            }
            ScreenCaptureKey.SWALLOW -> true
            ScreenCaptureKey.PASS -> false
          }
        }.focusRequester(focusRequester)
        .focusable()
        .semantics {
          paneTitle = "Take screenshot"
          contentDescription = "Choose what to capture"
          customActions =
            listOf(
              CustomAccessibilityAction("Capture the focused pane") {
                captureFocused()
                true
              },
              CustomAccessibilityAction("Capture the whole window") {
                captureWindow()
                true
              },
            )
          dismiss("Cancel screenshot") {
            cancel()
            true
          }
        }.testTag("screen_capture_overlay")
        // The scrim covers the window; a selected or hovered area is cut out of it and outlined.
        .drawBehind {
          // A selection takes precedence over a hover, and only a selection gets the outside
          // outline.
          val active = selection.value ?: hovered.value
          if (active == null) {
            drawRect(scrim)
          } else {
            // Regions are in window pixels, and drawing is in overlay-local pixels. With the
            // overlay at x = 100, a selection whose left edge is 300 gives a hole whose left edge
            // is 200.
            val hole = Rect((active.left - frame.originX).toFloat(), (active.top - frame.originY).toFloat(), (active.right - frame.originX).toFloat(), (active.bottom - frame.originY).toFloat())
            // Even-odd so the scrim is the window minus the hole: one path, and
            // no subtraction of overlapping rects.
            val scrimPath = androidx.compose.ui.graphics.Path().apply {
                // Under even-odd filling, the hole lies inside both rectangles and is left
                // unfilled. Everything else in the overlay lies inside only the first rectangle
                // and is filled.
                fillType = PathFillType.EvenOdd
                addRect(androidx.compose.ui.geometry.Rect(Offset.Zero, size))
                addRect(hole)
            }
            drawPath(scrimPath, scrim)
            drawCaptureOutline(hole, outline, outlineHalo, selected = selection.value != null)
          }
        },
  ) {
    val activeRect = selection.value
    if (activeRect != null) {
      // The size readout is placed next to the selection.
      val gap = with(density) { LabelGap.roundToPx() }
      Layout(
        modifier = Modifier.matchParentSize(),
        measurePolicy =
          remember(activeRect, frame, gap) {
            MeasurePolicy { measurables, constraints ->
              val placeable = measurables.first().measure(Constraints())
              // The layout takes the overlay's full size, so the label can be placed anywhere in
              // the window area.
              layout(constraints.maxWidth, constraints.maxHeight) {
                val point =
                  CaptureGeometry.labelPosition(
                    activeRect.offset(-frame.originX, -frame.originY),
                    placeable.width,
                    placeable.height,
                    PxRect(0, 0, constraints.maxWidth, constraints.maxHeight),
                    gap,
                  )
                placeable.place(point.x, point.y)
              }
            }
          },
        content = { SelectionSizeLabel(activeRect) },
      )
    }
    // The hint fades out while the selection overlaps it.
    val hintAlpha by animateFloatAsState(
      targetValue = if (activeRect != null && frame.hint?.let { activeRect.intersect(it) != null } == true) 0f else 1f,
      animationSpec = if (systemAnimationsOff) snap() else tween(durationMillis = 120),
      label = "captureHintAlpha",
    )
    CaptureHint(
      text = hint,
      onCancel = cancel,
      modifier =
        Modifier
          .align(Alignment.TopCenter)
          .windowInsetsPadding(WindowInsets.safeDrawing)
          .padding(start = 16.dp, top = 16.dp, end = 16.dp)
          .onGloballyPositioned { coordinates ->
            val bounds = coordinates.boundsInWindow()
            frame.hint =
              PxRect(
                bounds.left.roundToInt(),
                bounds.top.roundToInt(),
                bounds.right.roundToInt(),
                bounds.bottom.roundToInt(),
              )
          }.graphicsLayer { alpha = hintAlpha },
    )
  }
}

@Composable
private fun CaptureHint(
  text: String,
  onCancel: () -> Unit,
  modifier: Modifier = Modifier,
) {
  val colors = MaterialTheme.colorScheme
  Surface(
    modifier =
      modifier
        .widthIn(max = 640.dp)
        // The default arrow over the hint instead of the overlay's crosshair.
        .pointerHoverIcon(PointerIcon.Default)
        // Pointer handling of its own, apart from the overlay's: presses stop here.
        .pointerInput(Unit) { awaitPointerEventScope { consumePresses() } }
        .testTag("screen_capture_hint"),
    shape = CircleShape,
    color = colors.surfaceContainerHigh,
    contentColor = colors.onSurface,
    shadowElevation = 6.dp,
    border = BorderStroke(1.dp, colors.outlineVariant),
  ) {
    Row(
      modifier = Modifier.heightIn(min = 44.dp).padding(start = 16.dp, end = 4.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Icon(Icons.Outlined.HighlightAlt, contentDescription = null, tint = colors.primary, modifier = Modifier.size(18.dp))
      Spacer(Modifier.width(10.dp))
      Text(
        text,
        style = MaterialTheme.typography.bodyMedium,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.weight(1f, fill = false).padding(vertical = 8.dp),
      )
      Spacer(Modifier.width(8.dp))
      VerticalDivider(Modifier.height(20.dp), color = colors.outlineVariant)
      RemIconButton(
        icon = Icons.Outlined.Close,
        contentDescription = "Cancel screenshot (Esc)",
        onClick = onCancel,
        modifier = Modifier.testTag("screen_capture_cancel"),
        size = 32.dp,
        iconSize = 18.dp,
      )
    }
  }
}

/** The size readout shown next to a selection, with its own spoken description. */
@Composable
private fun SelectionSizeLabel(rect: PxRect) {
  val colors = MaterialTheme.colorScheme
  Text(
    CaptureGeometry.sizeLabel(rect),
    modifier =
      Modifier
        .clip(MaterialTheme.shapes.extraSmall)
        .background(colors.primaryContainer)
        .padding(horizontal = 8.dp, vertical = 4.dp)
        .testTag("screen_capture_size")
        .clearAndSetSemantics { contentDescription = "Selection, " + CaptureGeometry.sizeDescription(rect) },
    color = colors.onPrimaryContainer,
    maxLines = 1,
    style = MaterialTheme.typography.labelMedium.copy(fontFeatureSettings = "tnum"),
  )
}

/**
 * The outcome of the last screenshot: a thumbnail and size when it was copied, an error
 * otherwise. Dismisses itself after four seconds.
 */
@Composable
fun ScreenshotNoticeBar(
  notice: ScreenshotNotice?,
  onDismiss: () -> Unit,
  modifier: Modifier = Modifier,
) {
  // A null notice renders nothing and starts no dismissal timer.
  notice ?: return
  val colors = MaterialTheme.colorScheme
  // The timer calls whichever onDismiss is current when it fires, without restarting when the
  // callback changes.
  val latestOnDismiss = rememberUpdatedState(onDismiss)
  // A new notice restarts the timer.
  LaunchedEffect(notice.serial) {
    delay(4_000)
    latestOnDismiss.value()
  }
  Surface(
    modifier =
      modifier
        .padding(16.dp)
        .widthIn(max = 520.dp)
        .testTag("screenshot_notice"),
    shape = MaterialTheme.shapes.medium,
    color = colors.surfaceContainerHighest,
    contentColor = colors.onSurface,
    shadowElevation = 8.dp,
    border = BorderStroke(1.dp, colors.outlineVariant),
  ) {
    val result = notice.result
    // Any result that is not Copied takes the error branch below.
    val copied = (result as? ScreenshotResult.Copied)
    // A polite live region, so the outcome is announced.
    Row(
      modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }
        .padding(start = if (copied != null) 8.dp else 16.dp, end = 4.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      if (copied != null) {
        ScreenshotThumbnail(copied)
      } else {
        Icon(
          Icons.Outlined.ErrorOutline,
          contentDescription = "Error",
          tint = colors.error,
          modifier = Modifier.size(18.dp),
        )
      }
      Spacer(Modifier.width(12.dp))
      Column(modifier = Modifier.weight(1f, fill = false).padding(vertical = 10.dp)) {
        Text(
          if (copied != null) "Screenshot copied" else "Couldn't take the screenshot",
          style = MaterialTheme.typography.bodyMedium,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
        )
        Text(
          text = if (copied != null) "${copied.width} × ${copied.height} px" else "Try again with Ctrl+Alt+S",
          style = MaterialTheme.typography.bodySmall.copy(fontFeatureSettings = "tnum"),
          color = colors.onSurfaceVariant,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
        )
      }
      Spacer(Modifier.width(8.dp))
      RemIconButton(
        icon = Icons.Outlined.Close,
        contentDescription = "Dismiss",
        onClick = onDismiss,
        modifier = Modifier.testTag("screenshot_notice_dismiss"),
        iconSize = 18.dp,
      )
    }
  }
}

/**
 * A fixed-height thumbnail of the capture whose width follows the capture's aspect ratio,
 * kept between a minimum and a maximum width.
 */
@Composable
private fun ScreenshotThumbnail(copied: ScreenshotResult.Copied) {
  val colors = MaterialTheme.colorScheme
  val shape = MaterialTheme.shapes.extraSmall
  // A zero height falls back to a square. A 1920 × 1080 capture gives 40 × 1.78 ≈ 71 dp, which
  // fits. A 400 × 1600 capture gives 10 dp, which is raised to 28 dp. A 3000 × 500 capture gives
  // 240 dp, which is capped at 72 dp.
  val aspect = if (copied.height > 0) copied.width.toFloat() / copied.height else 1f
  val width =
    (ThumbnailHeight.value * aspect).dp.coerceIn(minimumValue = ThumbnailMinWidth, maximumValue = ThumbnailMaxWidth)
  Box(
    modifier =
      Modifier
        .size(width = width, height = ThumbnailHeight)
        .clip(shape)
        .background(colors.surfaceContainerHigh)
        .border(1.dp, colors.outlineVariant, shape)
        .testTag("screenshot_thumbnail"),
    contentAlignment = Alignment.Center,
  ) {
    // A Copied result always carries a thumbnail, fitted inside the bordered, sized box.
    Image(
      bitmap = copied.thumbnail,
      contentDescription = null,
      modifier = Modifier.fillMaxSize(),
      contentScale = ContentScale.Fit,
    )
  }
}

/**
 * Outlines [hole] with a stroke in [outline] and a thin [halo] beside it. A selection's
 * outline is drawn outside the hole, a hover outline inside it.
 */
private fun DrawScope.drawCaptureOutline(hole: Rect, outline: Color, halo: Color, selected: Boolean) {
  val outlinePx = OutlineWidth.toPx()
  val haloPx = HaloWidth.toPx()
  val direction = if (selected) 1f else -1f
  // Each stroke is centred on its rect, so the halo sits one outline width plus half its own width
  // out from the hole. At 2 px per dp that is 2 × (1 + 4) = 5 px out, and the halo covers 4..6 px,
  // just past the outline's 0..4 px. A negative direction mirrors both strokes into the hole.
  val haloOffset = direction * (haloPx / 2f + outlinePx)

  fun grown(rect: Rect, by: Float): Rect = Rect(rect.left - by, rect.top - by, rect.right + by, rect.bottom + by)

  // Shifting by half the stroke width puts the whole outline on one side of the hole's edge:
  // outside it for a selection, inside it for a hover.
  val outlineRect = grown(hole, direction * outlinePx / 2f)
  val haloRect = grown(hole, haloOffset)
  // The halo is drawn first, so the outline is painted over it where the two strokes meet.
  drawRect(halo, haloRect.topLeft, haloRect.size, style = Stroke(haloPx))
  drawRect(outline, outlineRect.topLeft, outlineRect.size, style = Stroke(outlinePx))
}
