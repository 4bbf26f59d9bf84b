package com.evratra.rembrowse.model

/**
 * A node in the binary pane-layout tree. [Split] nests two subtrees under one
 * divider; [Leaf] shows one tab. The tree is pure data.
 */
sealed interface PaneNode {
    /** A pane showing [tabId]. */
    data class Leaf(val tabId: String) : PaneNode

    /**
     * Two subtrees separated by a divider.
     *
     * [ratio] is the share given to [first] (0.0–1.0). [orientation] is the
     * arrangement of the children, not the divider: `ROW` places [first] left
     * of [second] (a vertical divider), `COLUMN` places [first] above [second].
     */
    data class Split(
        val orientation: SplitOrientation,
        val ratio: Float,
        val first: PaneNode,
        val second: PaneNode,
    ) : PaneNode

    // ── Queries ──────────────────────────────────────────────────────────

    val tabIds: List<String>
        get() = when (this) {
            is Leaf -> listOf(tabId)
            is Split -> first.tabIds + second.tabIds
        }

    val paneCount: Int
        get() = when (this) {
            is Leaf -> 1
            is Split -> first.paneCount + second.paneCount
        }

    /** True when any leaf shows [tabId]. */
    operator fun contains(tabId: String): Boolean = when (this) {
        is Leaf -> this.tabId == tabId
        is Split -> first.contains(tabId) || second.contains(tabId)
    }

    // ── Tab-level mutations ──────────────────────────────────────────────

    /** Replaces each leaf bound to [oldTabId] with [newTabId]. */
    fun replaceTab(oldTabId: String, newTabId: String): PaneNode =
        mapTabs(this) { if (it == oldTabId) newTabId else it }

    /** Exchanges two tabs between their leaves, keeping the layout shape. */
    fun swapTabs(a: String, b: String): PaneNode = mapTabs(this) {
        // When a equals b the first branch maps it to itself, so the tree is unchanged. Other tabs
        // keep their ids.
        when (it) {
            a -> b
            b -> a
            else -> it
        }
    }

    // ── Structural mutations ─────────────────────────────────────────────

    /**
     * Splits the leaf showing [targetTabId] with [newTabId] on the [zone] edge.
     *
     * Rules: [DropZone.CENTER] never splits; never splits a full grid
     * (>= 4 panes); ignored when [targetTabId] isn't a leaf or [newTabId] is
     * already pinned.
     */
    fun split(targetTabId: String, newTabId: String, zone: DropZone): PaneNode {
        if (zone == DropZone.CENTER) return this
        // Four panes is the cap, so a tree already that large comes back as is.
        if (paneCount >= PaneGeometry.MAX_PANES) return this
        if (!contains(targetTabId)) return this
        // A tab occupies at most one leaf, so an already shown newTabId would duplicate it.
        if (newTabId in this) return this
        return splitLeaf(this, targetTabId, newTabId, zone)
    }

    /**
     * Removes the leaf showing [tabId], collapsing its parent split to the sibling; null when
     * that was the only leaf.
     */
    fun remove(tabId: String): PaneNode? = prune(this) { it != tabId }

    // ── Gutters ───────────────────────────────────────────────────────────

    /** The divider gutters in this tree, depth-first, each tagged with its path. */
    fun splits(): List<SplitRef> {
        val out = mutableListOf<SplitRef>()
        // Paths start empty at the root, the form updateRatio treats as this split.
        collectSplits(this, "", out)
        return out
    }

    /** The first split matching [orientation]. */
    fun firstSplit(orientation: SplitOrientation): SplitRef? =
        splits().firstOrNull { it.orientation == orientation }

    /**
     * Returns a copy with the split at [path] transformed by [change], the new
     * ratio clamped to the allowed range. A leaf is returned unchanged.
     */
    fun updateRatio(path: String, change: (Float) -> Number): PaneNode {
        // A path that runs past the last split ends at a leaf and changes nothing.
        val split = this as? Split ?: return this
        return when {
            // An empty path addresses this split. Each character steps one level down: '0' goes
            // into first, any other character into second. For example, "01" updates first.second.
            path.isEmpty() -> split.copy(ratio = clampRatio(change(split.ratio).toFloat()))
            path[0] == '0' -> split.copy(first = split.first.updateRatio(path.substring(1), change))
            else -> split.copy(second = split.second.updateRatio(path.substring(1), change))
        }
    }

    /**
     * Keeps only leaves whose tab id is in [validTabIds], dropping duplicates
     * and collapsing single-child splits, capped at four panes.
     * Returns null when nothing survives.
     */
    fun sanitized(validTabIds: Set<String>): PaneNode? {
        val seen = linkedSetOf<String>()
        // The order matters here. A tab must be valid and a slot must be free before seen.add
        // runs, so invalid ids never use up one of the four slots. Add returns false for a
        // repeated id, which drops later duplicates.
        return prune(this) { it in validTabIds && seen.size < PaneGeometry.MAX_PANES && seen.add(it) }
    }

    // ── Presets ──────────────────────────────────────────────────────────

    /** The preset this tree matches, or null when it matches none. */
    fun matchingPreset(): LayoutMode? = when {
        this is Leaf -> LayoutMode.SINGLE_1X1
        // With two leaves only orientation decides. ROW is 1x2 and COLUMN is 2x1.
        this is Split && first is Leaf && second is Leaf ->
            if (orientation == SplitOrientation.ROW) LayoutMode.SPLIT_1X2 else LayoutMode.SPLIT_2X1
        this is Split && orientation == SplitOrientation.COLUMN
            && isLeafPair(first, SplitOrientation.ROW)
            && isLeafPair(second, SplitOrientation.ROW) -> LayoutMode.GRID_2X2
        this is Split && orientation == SplitOrientation.ROW
            && first is Leaf
            && isLeafPair(second, SplitOrientation.COLUMN) -> LayoutMode.SPLIT_1_2
        else -> null
    }

    // ── Geometry ─────────────────────────────────────────────────────────

    /**
     * Lays the tree out into a [width]×[height] box with a [gap]-wide gutter
     * around each divider, returning the pane placements and the dividers.
     */
    fun geometry(width: Float, height: Float, gap: Float): PaneGeometry {
        val panes = mutableListOf<PanePlacement>()
        val dividers = mutableListOf<DividerPlacement>()
        // Negative sizes are floored at zero before layout.
        place(
            this,
            PaneRect(0f, 0f, width.coerceAtLeast(0f), height.coerceAtLeast(0f)),
            gap,
            path = "",
            panes,
            dividers,
        )
        return PaneGeometry(panes, dividers)
    }

    companion object {
        /** Clamps a divider ratio to the allowed [0.2, 0.8] range; NaN becomes 0.5. */
        fun clampRatio(r: Float): Float =
            if (r.isNaN()) 0.5f else r.coerceIn(0.2f, 0.8f)

        /**
         * Builds a preset skeleton for [mode] from the ordered [tabIds] and [ratios].
         * `SPLIT_1_2` puts one tab beside two stacked tabs.
         */
        fun preset(mode: LayoutMode, tabIds: List<String>, ratios: SplitRatios): PaneNode {
            // Ratios are clamped before use, so a preset never starts outside [0.2, 0.8]. NaN is
            // mapped separately because coerceIn returns NaN unchanged.
            val h = clampRatio(ratios.horizontal)
            val v = clampRatio(ratios.vertical)
            // tabIds needs at least as many entries as the mode has panes (1, 2, 3 or 4), or
            // indexing throws.
            return when (mode) {
                LayoutMode.SINGLE_1X1 -> Leaf(tabIds[0])
                LayoutMode.SPLIT_1X2 -> Split(SplitOrientation.ROW, h, Leaf(tabIds[0]), Leaf(tabIds[1]))
                LayoutMode.SPLIT_2X1 -> Split(SplitOrientation.COLUMN, v, Leaf(tabIds[0]), Leaf(tabIds[1]))
                LayoutMode.SPLIT_1_2 -> Split(
                    SplitOrientation.ROW,
                    h,
                    Leaf(tabIds[0]),
                    Split(SplitOrientation.COLUMN, v, Leaf(tabIds[1]), Leaf(tabIds[2])),
                )
                // Both rows take the same h, so their dividers line up across the grid.
                LayoutMode.GRID_2X2 -> Split(
                    SplitOrientation.COLUMN,
                    v,
                    Split(SplitOrientation.ROW, h, Leaf(tabIds[0]), Leaf(tabIds[1])),
                    Split(SplitOrientation.ROW, h, Leaf(tabIds[2]), Leaf(tabIds[3])),
                )
            }
        }
    }
}
