/*
 * Lays chips out in a row and switches to a vertical stack when the row would not fit. onMeasure
 * estimates each chip's width from the widest of its own text and the extra labels stored by
 * addChip, adds padding and margins, and compares the sum with the offered width. When the stacked
 * state changes, it flips the orientation, reverses the child order and resets widths and margins
 * through updateChildLayout before the normal measure runs.
 */
package app.chips

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Collections
import kotlin.math.ceil

/**
 * [LinearLayout] of chips. Starts horizontal; once the measured total width exceeds what the
 * parent offers, it flips to a vertical stack with the child order reversed, and flips back when
 * space allows again.
 */
class WrappingChipLayout(context: Context) : LinearLayout(context) {
    /**
     * onMeasure sizes each chip for the widest of these labels and its current text.
     */
    val extraLabels = HashMap<ToolButton, List<String>>()

    var stacked = false

    init {
        orientation = HORIZONTAL
    }

    /** [extraLabelTexts] are measured together with the chip's own text when deciding the layout. */
    fun addChip(button: ToolButton, vararg extraLabelTexts: String) {
        val labels =
            when (extraLabelTexts.size) {
                0 -> emptyList<String>()
                1 -> Collections.singletonList(extraLabelTexts[0])
                else -> extraLabelTexts.toMutableList()
            }
        extraLabels[button] = labels
        addView(button, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        updateChildLayout()
    }

    fun updateChildLayout() {
        for (i in 0 until childCount) {
            val lp = getChildAt(i).layoutParams as LayoutParams
            lp.width = if (stacked) LayoutParams.MATCH_PARENT else LayoutParams.WRAP_CONTENT
            lp.marginStart = dpToPx(6)
            lp.marginEnd = dpToPx(6)
            // Only stacked chips after the first get an 8 dp gap above them.
            lp.topMargin = if (stacked && i > 0) dpToPx(8) else 0
        }
        requestLayout()
    }

    fun dpToPx(dp: Int): Int {
        return (dp * getResources().displayMetrics.density).toInt()
    }

    public override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // An UNSPECIFIED width gives no limit to test against, so the stacked state is left as it
        // was.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            var neededWidth = paddingLeft + paddingRight
            for (i in 0 until childCount) {
                val chip = getChildAt(i) as TextView
                val labels = extraLabels[chip as? ToolButton] ?: emptyList()
                val baseText = chip.getText().toString()
                val texts = ArrayList<String>(labels.size + 1)
                texts.addAll(labels)
                texts.add(baseText)
                val maxTextWidth = texts.maxOf { text -> chip.getPaint().measureText(text) }
                val horizontalPadding = chip.getCompoundPaddingLeft() + chip.getCompoundPaddingRight()
                val childWidth = horizontalPadding + ceil(maxTextWidth).toInt()
                // The 6 dp on each side matches the margins set in updateChildLayout. At density
                // 2, chips of 100 and 140 px need 124 + 164 = 288 px, so an offered width of 280
                // stacks them.
                neededWidth += childWidth + dpToPx(6) * 2
            }
            val shouldStack = neededWidth > MeasureSpec.getSize(widthMeasureSpec)
            if (stacked != shouldStack) {
                stacked = shouldStack
                setOrientation(if (shouldStack) VERTICAL else HORIZONTAL)
                // bringChildToFront moves a child to the end, so working down from the second-last
                // child reverses the order: A,B,C becomes A,C,B and then C,B,A. Each flip reverses
                // again, restoring the order.
                for (i in getChildCount() - 2 downTo 0) {
                    bringChildToFront(getChildAt(i))
                }
                updateChildLayout()
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
