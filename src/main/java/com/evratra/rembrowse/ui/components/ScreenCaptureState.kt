package com.evratra.rembrowse.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import com.evratra.rembrowse.model.CaptureRegion
import com.evratra.rembrowse.model.PxRect

/**
 * Mutable screen-capture model backed by Compose snapshot state.
 */
class ScreenCaptureState {
    /** Selection lifecycle. */
    enum class Phase { IDLE, SELECTING, CAPTURING }

    /**
     * The setter is private. Only start, cancel, capture and finish move the phase: IDLE to
     * SELECTING, then to CAPTURING or back to IDLE, and CAPTURING to IDLE.
     */
    private val phaseState = mutableStateOf(Phase.IDLE)
    var phase: Phase
        get() = phaseState.value
        private set(value) {
            phaseState.value = value
        }
    private val areaState = mutableStateOf<PxRect?>(null)
    private val noticeState = mutableStateOf<ScreenshotNotice?>(null)
    private val focusedCaptureRequestsState = mutableIntStateOf(0)

    /** The rectangle being captured while [phase] is [Phase.CAPTURING]. */
    val area: PxRect? by areaState

    /** The last finished capture's notice, until dismissed or the next [start]. */
    val notice: ScreenshotNotice? by noticeState

    /** Monotonic capture counter; [finish] accepts only results for the current generation. */
    var generation = 0L
        private set

    /** Counts focused-capture requests made while selecting; observers react when it changes. */
    val focusedCaptureRequests by focusedCaptureRequestsState
    private var serial = 0L

    val isSelecting get() = phase == Phase.SELECTING

    /** Returns whether this call moved capture from [Phase.IDLE] to [Phase.SELECTING]. */
    fun start(): Boolean {
        if (phase != Phase.IDLE) return false
        // Each new selection starts without the previous capture's notice.
        noticeState.value = null
        phase = Phase.SELECTING
        return true
    }

    fun cancel() {
        // This does nothing while CAPTURING. A capture in progress ends only through finish.
        if (phase == Phase.SELECTING) phase = Phase.IDLE
    }

    fun requestFocusedCapture() {
        // Requests made outside selection are dropped and never counted.
        if (phase == Phase.SELECTING) focusedCaptureRequestsState.intValue += 1
    }

    /**
     * Starts a new generation and moves to [Phase.CAPTURING], only while selecting and only for a
     * non-empty area.
     */
    fun capture(area: PxRect) {
        if (phase != Phase.SELECTING || area.isEmpty) return
        // A result started under generation 3 is rejected by finish once generation 4 begins.
        generation += 1
        areaState.value = area
        phase = Phase.CAPTURING
    }

    /** Returns whether [result] belongs to the active generation; if so, ends capturing and posts a new notice. */
    fun finish(result: ScreenshotResult, expectedGeneration: Long): Boolean {
        // Stale or out-of-phase results leave the state unchanged.
        if (phase != Phase.CAPTURING || expectedGeneration != generation) return false
        areaState.value = null
        phase = Phase.IDLE
        // Pre-increment, so the first notice has serial 1.
        noticeState.value = ScreenshotNotice(result, ++serial)
        return true
    }

    /** Clears the last capture's notice. */
    fun dismissNotice() {
        noticeState.value = null
    }

    /** Capture regions by key, in insertion order. */
    private val regions = LinkedHashMap<String, CaptureRegion>()

    fun setRegion(key: String, bounds: PxRect, layer: Int) {
        // Setting an existing key replaces its value but keeps its original insertion position.
        regions[key] = CaptureRegion(key, bounds, layer)
    }

    fun removeRegion(key: String) {
        regions.remove(key)
    }

    /**
     * Returns a copy, so callers can iterate while regions are added or removed.
     */
    fun regions(): List<CaptureRegion> = regions.values.toList()
}
