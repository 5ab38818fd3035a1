/*
 * Plans the image grid of a report's detail dialog: how many images show and how many hide behind
 * a "+N" tile. Collapsed, the grid keeps to two rows of four cells; expanded, every image shows.
 */
package com.velsania.smltrack.vps

internal object ImageGridLayout {
    /** Images shown and images hidden behind the "+N" tile. */
    class Plan(val shown: Int, val hidden: Int)

    private const val COLLAPSED_CELLS = 8

    /** Collapsed with more images than cells: the last cell becomes the "+N" tile. */
    fun plan(count: Int, expanded: Boolean): Plan =
        if (expanded || count <= COLLAPSED_CELLS) Plan(count, 0)
        else Plan(COLLAPSED_CELLS - 1, count - (COLLAPSED_CELLS - 1))
}
