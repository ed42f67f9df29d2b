/*
 * Measures as a vertical LinearLayout whose LinearLayout children are rows, each with a label at
 * index 0 and a control at index 1. On each measure with a bounded width, it measures every label
 * unconstrained and takes the widest. It then either lays all rows out side by side, with that
 * label width and a weighted control, or stacks every row at full width. Every row gets the same
 * choice, so the labels line up in one column.
 */
package eu.belnevik.circletoshare

import app.ui.ScrollshotUtils

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout

// A vertical list of label/control rows; each row puts its label beside the control
// when there's room for it, and stacks them otherwise
class SliderTable(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    init {
        // rows go below each other
        orientation = VERTICAL
    }

    override fun onMeasure(
        widthMeasureSpec: Int,
        heightMeasureSpec: Int
    ) {
        // only rearrange the rows when there's a width to fit them into
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            (0 until childCount).map(::getChildAt)
                .filterIsInstance<LinearLayout>()
                .also { rows ->
                // the widest label decides the label column
                val maxWidth = rows.maxOfOrNull { row ->
                        row.getChildAt(0).apply {
                        // UNSPECIFIED specs give each label its natural width, whatever its
                        // current layout params are.
                        measure(
                            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                        )
                        }.measuredWidth
                    } ?: 0

                // we're stacked if there isn't enough room
                // we use 160dp as the minimum width left for the controls beside the labels
                val stacked = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight - maxWidth < ScrollshotUtils.viewDpToPxInt(this, 160)

                // Example: a 360px width, 16px padding on each side and a 120px widest label leave
                // 208px. At a density of 1, 160dp is 160px, so the rows stay side by side.
                rows.forEach { row ->
                    row.setOrientation(if (stacked) VERTICAL else HORIZONTAL)
                    // the label
                    (row.getChildAt(0).layoutParams as LayoutParams).also { labelParams ->
                        labelParams.width = if (stacked) LayoutParams.MATCH_PARENT else maxWidth
                        labelParams.gravity = Gravity.CENTER_VERTICAL
                    }
                    // then the control fills the rest of the row
                    (row.getChildAt(1).layoutParams as LayoutParams).also { controlParams ->
                        controlParams.width = if (stacked) LayoutParams.MATCH_PARENT else 0
                        // Width 0 with weight 1 makes the control take all the space after the
                        // label; stacked rows clear the weight so MATCH_PARENT applies.
                        controlParams.weight = if (stacked) 0f else 1f
                    }
                }
            }
        }
        // The params are changed before the super call, so the new orientation and widths take
        // effect in this same pass.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
