package com.evratra.rembrowse.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class PaneLayoutTest {
    private val leafA = PaneNode.Leaf("a")

    @Test
    fun splitFollowsTheDropZoneAndCapsAtFourPanes() {
        val two = leafA.split("a", "b", DropZone.LEFT)
        assertEquals(PaneNode.Split(SplitOrientation.ROW, 0.5f, PaneNode.Leaf("b"), leafA), two)
        val three = two.split("a", "c", DropZone.BOTTOM)
        assertEquals(listOf("b", "a", "c"), three.tabIds)
        assertEquals(LayoutMode.SPLIT_1_2, three.matchingPreset())
        val four = three.split("b", "d", DropZone.BOTTOM)
        assertEquals(4, four.paneCount)
        assertSame(four, four.split("a", "e", DropZone.RIGHT))
        assertSame(two, two.split("a", "c", DropZone.CENTER))
        assertSame(two, two.split("a", "b", DropZone.TOP))
    }

    @Test
    fun removeCollapsesToTheSiblingAndEmptiesToNull() {
        val grid = PaneNode.preset(LayoutMode.GRID_2X2, listOf("a", "b", "c", "d"), SplitRatios.DEFAULT)
        assertEquals(LayoutMode.GRID_2X2, grid.matchingPreset())
        val three = grid.remove("b")!!
        assertEquals(listOf("a", "c", "d"), three.tabIds)
        assertEquals(PaneNode.Leaf("a"), (three as PaneNode.Split).first)
        assertEquals(PaneNode.Leaf("d"), three.remove("a")!!.remove("c"))
        assertNull(leafA.remove("a"))
        assertEquals(listOf("a", "b", "x"), grid.swapTabs("c", "x").sanitized(setOf("a", "b", "x"))!!.tabIds)
    }

    @Test
    fun geometryPlacesPanesAndDividersAlongTheirPaths() {
        val tree = PaneNode.preset(LayoutMode.SPLIT_1_2, listOf("a", "b", "c"), SplitRatios(0.25f, 0.5f))
        val geometry = tree.geometry(1008f, 508f, 8f)
        assertEquals(PaneRect(0f, 0f, 250f, 508f), geometry.panes[0].rect)
        assertEquals(PaneRect(258f, 0f, 750f, 250f), geometry.panes[1].rect)
        assertEquals(PaneRect(258f, 258f, 750f, 250f), geometry.panes[2].rect)
        assertEquals(listOf("", "1"), geometry.dividers.map { it.path })
        assertEquals(PaneRect(250f, 0f, 8f, 508f), geometry.dividers[0].rect)
        assertEquals(tree.splits().map { it.path }, geometry.dividers.map { it.path })
        val wider = tree.updateRatio("", { it + 0.9f })
        assertEquals(0.8f, (wider as PaneNode.Split).ratio)
    }

    @Test
    fun dropTargetsPickZoneOrReplaceWhenFull() {
        val geometry = PaneNode.preset(LayoutMode.SPLIT_1X2, listOf("a", "b"), SplitRatios.DEFAULT).geometry(200f, 100f, 0f)
        val left = geometry.dropTargetAt(110f, 50f, "x", 10f)!!
        assertEquals(1, left.paneIndex)
        assertEquals(DropZone.LEFT, left.zone)
        assertEquals(PaneRect(100f, 0f, 50f, 100f), left.highlight)
        assertEquals(DropZone.CENTER, geometry.dropTargetAt(150f, 50f, "x", 10f)!!.zone)
        assertNull(geometry.dropTargetAt(150f, 50f, "b", 10f))
        assertNull(geometry.dropTargetAt(300f, 50f, "x", 10f))
        val full = PaneNode.preset(LayoutMode.GRID_2X2, listOf("a", "b", "c", "d"), SplitRatios.DEFAULT).geometry(200f, 200f, 0f)
        assertEquals(DropZone.CENTER, full.dropTargetAt(1f, 50f, "x", 10f)!!.zone)
        assertEquals(DropZone.LEFT, full.dropTargetAt(101f, 50f, "a", 10f)!!.zone)
    }
}
