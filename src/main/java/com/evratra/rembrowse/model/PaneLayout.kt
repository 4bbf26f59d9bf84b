/*
 * Recursive functions over a binary pane tree whose leaves hold tab ids and whose splits hold an
 * orientation and a ratio. The tree functions return rebuilt nodes, while collectSplits and place
 * append to lists owned by the caller. Split paths grow by "0" for the first child and "1" for the
 * second at each level. collectSplits and place use the same scheme, so a SplitRef and a
 * DividerPlacement for one split share a path. Both walk the tree depth first, parent before first
 * child before second.
 */
package com.evratra.rembrowse.model

/**
 * Every leaf goes through transform, while splits keep their orientation and ratio.
 */
internal fun mapTabs(node: PaneNode, transform: (String) -> String): PaneNode =
    when (node) {
        is PaneNode.Leaf -> PaneNode.Leaf(transform(node.tabId))
        is PaneNode.Split -> node.copy(first = mapTabs(node.first, transform), second = mapTabs(node.second, transform))
    }

/**
 * True only when the split has the given orientation and both of its children are leaves.
 */
internal fun isLeafPair(node: PaneNode, orientation: SplitOrientation): Boolean =
    node is PaneNode.Split && node.orientation == orientation && node.first is PaneNode.Leaf && node.second is PaneNode.Leaf

/**
 * Every leaf whose id matches is split, so a duplicated id splits at each place it occurs.
 */
internal fun splitLeaf(node: PaneNode, targetTabId: String, tabId: String, zone: DropZone): PaneNode =
    when (node) {
        is PaneNode.Leaf -> if (node.tabId == targetTabId) {
            // Any zone other than LEFT/RIGHT, CENTER included, gives a COLUMN split with the new
            // tab second.
            val orientation = if (zone == DropZone.LEFT || zone == DropZone.RIGHT) SplitOrientation.ROW else SplitOrientation.COLUMN
            val inserted = PaneNode.Leaf(tabId)
            val insertBefore = zone == DropZone.LEFT || zone == DropZone.TOP
            PaneNode.Split(orientation, 0.5f, if (insertBefore) inserted else node, if (insertBefore) node else inserted)
        } else {
            node
        }
        is PaneNode.Split -> node.copy(
            first = splitLeaf(node.first, targetTabId, tabId, zone),
            second = splitLeaf(node.second, targetTabId, tabId, zone),
        )
    }

/**
 * Keeps the leaves that match the predicate and returns null when none remain.
 */
internal fun prune(node: PaneNode, predicate: (String) -> Boolean): PaneNode? =
    when (node) {
        is PaneNode.Leaf -> node.takeIf { predicate(it.tabId) }
        is PaneNode.Split -> {
            val first = prune(node.first, predicate)
            val second = prune(node.second, predicate)
            when {
                // A split that loses one child collapses into the surviving child, which then
                // takes the whole area.
                first == null -> second
                second == null -> first
                else -> PaneNode.Split(node.orientation, PaneNode.clampRatio(node.ratio), first, second)
            }
        }
    }

/**
 * Records splits in pre-order and stops at leaves.
 */
internal fun collectSplits(node: PaneNode, path: String, result: MutableList<SplitRef>) {
    if (node !is PaneNode.Split) return
    result += SplitRef(path, node.orientation, node.ratio)
    collectSplits(node.first, path + "0", result)
    collectSplits(node.second, path + "1", result)
}

internal fun place(
    node: PaneNode,
    rect: PaneRect,
    dividerPx: Float,
    path: String,
    panes: MutableList<PanePlacement>,
    dividers: MutableList<DividerPlacement>,
) {
    when (node) {
        is PaneNode.Leaf -> panes += PanePlacement(node.tabId, rect)
        is PaneNode.Split -> {
            if (node.orientation == SplitOrientation.ROW) {
                // The divider's thickness comes off before the ratio is applied, floored at 0 for
                // very narrow rects. Example: width 1000, divider 8, ratio 0.25 gives available
                // 992 and a first pane 248 wide. The divider sits at left+248 and the second pane
                // starts at left+256 with width 744.
                val available = (rect.width - dividerPx).coerceAtLeast(0f)
                val firstWidth = available * node.ratio
                // The divider carries its own path and the available span that the ratio is a
                // share of.
                dividers += DividerPlacement(path, node.orientation, rect.copy(left = rect.left + firstWidth, width = dividerPx), available)
                place(node.first, rect.copy(width = firstWidth), dividerPx, path + "0", panes, dividers)
                place(
                    node.second,
                    rect.copy(left = rect.left + firstWidth + dividerPx, width = available - firstWidth),
                    dividerPx,
                    path + "1",
                    panes,
                    dividers,
                )
            } else {
                // The same arithmetic as the ROW branch, applied on the vertical axis.
                val available = (rect.height - dividerPx).coerceAtLeast(0f)
                val firstHeight = available * node.ratio
                dividers += DividerPlacement(path, node.orientation, rect.copy(top = rect.top + firstHeight, height = dividerPx), available)
                place(node.first, rect.copy(height = firstHeight), dividerPx, path + "0", panes, dividers)
                place(
                    node.second,
                    rect.copy(top = rect.top + firstHeight + dividerPx, height = available - firstHeight),
                    dividerPx,
                    path + "1",
                    panes,
                    dividers,
                )
            }
        }
    }
}
