/*
 * A flow layout: onMeasure places visible children from start to end and begins a new row when the
 * next child plus spacing would overflow the width. It records each child's offset within its row
 * and the top of its row in two arrays indexed by child position. onLayout only reads those arrays
 * and mirrors the horizontal offset for right-to-left layout. onMeasure must therefore run before
 * onLayout, and onViewAdded keeps a slot in the arrays for every child.
 */
package eu.belnevik.circletoshare

import app.ui.ScrollshotUtils

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

import kotlin.math.max

// Lays its children out in a row and wraps them onto new rows when they don't fit
class WrapRow(context: Context, attrs: AttributeSet?) : ViewGroup(context, attrs) {
    // horizontal spacing between children in a row, 12dp
    val horizontalSpacing = ScrollshotUtils.viewDpToPxInt(this, 12)
    // vertical spacing between rows, 8dp
    val verticalSpacing   = ScrollshotUtils.viewDpToPxInt(this, 8)
    // per child offset from the start of its row
    var horizontalOffsets = IntArray(0)
    // per child top of its row
    var rowTops           = IntArray(0)

    override fun onLayout(
        changed: Boolean,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int
    ) {
        val isRtl = layoutDirection == LAYOUT_DIRECTION_RTL
        repeat(childCount) { index ->
            val child = getChildAt(index)
            // GONE children get no position, and their slots keep whatever values they held
            // before.
            if (child.visibility == GONE) return@repeat

            // RTL example: with right − left = 300, paddingRight 10, offset 0 and a 50px-wide
            // child, the left edge is 240, so the first child sits against the right edge.
            val childLeft = if (isRtl)
                        // in rtl the offsets count from the right edge
                        right - left - paddingRight - horizontalOffsets[index] - child.measuredWidth
                    else
                        paddingLeft + horizontalOffsets[index]
            val childTop  = paddingTop + rowTops[index]

            child.layout(childLeft, childTop, childLeft + child.measuredWidth, childTop + child.measuredHeight)
        }
    }

    override fun onMeasure(
        widthMeasureSpec: Int,
        heightMeasureSpec: Int
    ) {
        val specMode = MeasureSpec.getMode(widthMeasureSpec)
        // without a width limit everything goes on one row
        val availableWidth = if (specMode == MeasureSpec.UNSPECIFIED) Int.MAX_VALUE
            else MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight

        // rowT is the top of the current row, rowWid the width used in it so far including
        // spacing, rowHei its tallest child, and contentW the widest row seen.
        var rowT = 0
        var rowWid = 0
        var rowHei = 0
        var contentW = 0

        repeat(childCount) { index ->
            val child = getChildAt(index)
            if (child.visibility == GONE) return@repeat

            measureChild(child, widthMeasureSpec, heightMeasureSpec)
            val hSpacing = horizontalSpacing
            // wrap to a new row if the child doesn't fit on this one
            if (rowWid > 0 && (rowWid + hSpacing) + child.measuredWidth > availableWidth) {
                // Example: with 200 available, a row already 120 wide, 12 spacing and an 80px
                // child, 212 > 200, so the child starts a row at rowT + rowHei + verticalSpacing.
                // The rowWid > 0 test keeps a child wider than the row alone on its own row.
                rowT += rowHei + verticalSpacing
                rowWid = 0
                rowHei = 0
            }

            // Spacing goes only between children, never before the first child of a row.
            if (rowWid > 0) rowWid += hSpacing

            horizontalOffsets[index] = rowWid
            rowTops[index] = rowT

            rowWid += child.measuredWidth
            rowHei = max(rowHei, child.measuredHeight)
            contentW = max(contentW, rowWid)
        }

        // resolveSize keeps the content size under AT_MOST up to the limit and uses the given size
        // under EXACTLY. The height adds all earlier rows and the last row's tallest child.
        val width = resolveSize(contentW + paddingLeft + paddingRight, widthMeasureSpec)
        val height = resolveSize(rowT + rowHei + paddingTop + paddingBottom, heightMeasureSpec)

        setMeasuredDimension(width, height)
    }

    // grow the offset arrays so every child has a slot
    override fun onViewAdded(child: View) {
        super.onViewAdded(child)
        // The arrays only grow and are never shrunk when views are removed. New arrays start at
        // zero, so earlier offsets are lost until the next measure.
        if (horizontalOffsets.size < childCount) {
            horizontalOffsets = IntArray(childCount)
            rowTops           = IntArray(childCount)
        }
    }
}
