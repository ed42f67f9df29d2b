/*
 * Visits the children of one accessibility node in order. When there are at least SEARCH_MIN
 * children and the sampled tops run downward, a binary search picks the starting child, and the
 * loop breaks at the first child lying below the display once an on-screen child was seen. The
 * caller's more callback can stop the walk before each child.
 */
package eu.belnevik.circletoshare.capture

import android.graphics.Rect
import android.view.accessibility.AccessibilityNodeInfo

/**
 * Walks an accessibility node's children. When the children run down the page, the walk skips
 * those scrolled above the display and stops at the first one below it once one on screen was found.
 */
internal object NodeWalk {

    /** Fewest children for which the on-screen search is tried. */
    const val SEARCH_MIN = 12

    fun childrenOnScreen(
        node: AccessibilityNodeInfo,
        display: Rect,
        more: () -> Boolean,
        visit: (AccessibilityNodeInfo) -> Unit,
    ) {
        val count = node.childCount
        val runsDown = count >= SEARCH_MIN && runsDownThePage(node, count)
        var i = if (runsDown) firstChildReachingScreen(node, count, display) else 0
        // Reused across every child: a screenful of them costs one allocation, not a screenful.
        val bounds = Rect()
        var found = false
        while (i < count && more()) {
            // A null child is skipped, but the index still moves past it.
            val child = node.getChild(i++) ?: continue
            if (runsDown) {
                child.getBoundsInScreen(bounds)
                // Empty bounds never count as below the screen, so such children are visited
                // without ending the walk.
                if (!bounds.isEmpty && bounds.top >= display.bottom) {
                    // Nothing seen yet means every child can still be lying below the screen.
                    if (found) break
                } else if (Rect.intersects(bounds, display)) found = true
            }
            visit(child)
        }
    }

    /**
     * Where the walk has to begin: a binary search for the first child whose bounds reach below the
     * top of [display], stepping back one child.
     */
    fun firstChildReachingScreen(node: AccessibilityNodeInfo, count: Int, display: Rect): Int {
        val bounds = Rect()
        var lo = 0
        var hi = count
        while (lo < hi) {
            val mid = (lo + hi) ushr 1
            val child = node.getChild(mid)
            if (child != null) child.getBoundsInScreen(bounds)
            // Null or empty children count as reaching the screen, which pulls the search toward
            // the start. Example: bottoms 100, 300 and 500 with a display top of 350 end with lo
            // at 2.
            if (child == null || bounds.isEmpty || bounds.bottom > display.top) hi = mid else lo = mid + 1
        }
        // Start one child before the first that reaches the screen.
        return (lo - 1).coerceAtLeast(0)
    }

    /**
     * Whether the first, middle and last children all have non-empty bounds whose tops do not
     * go back up the page.
     */
    fun runsDownThePage(node: AccessibilityNodeInfo, count: Int): Boolean {
        val bounds = Rect()
        // Only three children are sampled, so children out of order between the samples still let
        // the list count as running down.
        val samples = intArrayOf(0, count / 2, count - 1)
        var above = Int.MIN_VALUE
        var j = 0
        while (j < 3) {
            val child = node.getChild(samples[j]) ?: return false
            child.getBoundsInScreen(bounds)
            // Tops must not decrease; equal tops still pass.
            if (bounds.isEmpty || bounds.top < above) return false
            above = bounds.top
            j++
        }
        return true
    }
}
